/*
 * Lifecycle callbacks for the listener's own registration, and for registration, startup and
 * shutdown within a session.
 */
package welmevia.shared.di;

public interface DiEventListener {

	void onRegistrationSelf();

	void onRegistration(DiSession session) throws DiTransientException;

	void onStartup(DiSession session) throws DiTransientException;

	void onShutdown(DiSession session) throws DiTransientException;

}
