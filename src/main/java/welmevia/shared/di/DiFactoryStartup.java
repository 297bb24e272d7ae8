/*
 * Factory that also acts as a startup listener. Its registration, startup and shutdown callbacks
 * are empty, so subclasses override only the ones they use.
 */
package welmevia.shared.di;

public abstract class DiFactoryStartup<T> extends DiFactory<T> implements DiStartupListener<T> {

	@Override
	public void onRegistration(DiSession session, T instance) throws DiTransientException {

	}

	@Override
	public void onStartup(DiSession session, T instance) throws DiTransientException {

	}

	@Override
	public void onShutdown(T instance) throws DiTransientException {

	}

}
