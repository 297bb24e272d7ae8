/*
 * Version error under DaoTransientException, so a catch of transient errors also takes it. Its
 * constructors delegate message and cause unchanged.
 */
package welmevia.shared.dao;

public class DaoVersionException extends DaoTransientException {
    public DaoVersionException() {
    }

    public DaoVersionException(String message) {
        super(message);
    }

    public DaoVersionException(String message, Throwable cause) {
        super(message, cause);
    }

    public DaoVersionException(Throwable cause) {
        super(cause);
    }
}
