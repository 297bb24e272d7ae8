/*
 * Adaptor that is also notified when its instance is registered, at startup and at shutdown.
 */
package welmevia.shared.di;

public interface DiStartupListener<T> extends DiAdaptor<T> {

    void onRegistration(DiSession newSession, T instance) throws DiTransientException;
    void onStartup(DiSession newSession, T instance) throws DiTransientException;
    void onShutdown(T instance)  throws DiTransientException;
}
