/*
 * Callback that is told of an instance's commit, rollback, startup or shutdown within a session.
 */
package welmevia.shared.di;

public interface DiEventHandler<T> {

	void onEvent(DiSession session, T instance, DiAction action);

	public enum DiAction {
		COMMIT,
		ROLLBACK,
		STARTUP,
		SHUTDOWN
	}
}
