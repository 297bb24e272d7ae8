/*
 * Extends DiInstanceFactory with commit, rollback and release, each of which receives an instance
 * the adaptor produced.
 */
package welmevia.shared.di;

import org.jetbrains.annotations.NotNull;

public interface DiAdaptor<T> extends DiInstanceFactory<T> {

	@Override
	T newInstance(@NotNull DiSession session) throws DiTransientException;

	void commit(T instance) throws DiTransientException;

	void rollback(T instance) throws DiTransientException;

	void release(T instance) throws DiTransientException;

}
