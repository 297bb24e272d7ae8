/*
 * Transient DAO error extending DaoException, and the parent of DaoVersionException. Its
 * constructors delegate message and cause unchanged.
 */
package welmevia.shared.dao;

public class DaoTransientException extends DaoException {
    public DaoTransientException() {
    }

    public DaoTransientException(String message) {
        super(message);
    }

    public DaoTransientException(String message, Throwable cause) {
        super(message, cause);
    }

    public DaoTransientException(Throwable cause) {
        super(cause);
    }
}
