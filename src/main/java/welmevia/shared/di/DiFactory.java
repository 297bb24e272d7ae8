/*
 * Base adaptor whose commit, rollback and release do nothing, so a subclass implements only
 * newInstance.
 */
package welmevia.shared.di;

public abstract class DiFactory<T> implements DiAdaptor<T> {

	@Override
	public void commit(T instance) throws DiTransientException {

	}

	@Override
	public void rollback(T instance) {

	}

	@Override
	public void release(T instance) {

	}

}
