/*
 * A checked exception for data access failures, with constructors for an optional message and an
 * optional cause.
 */
package welmevia.shared.dao;

public class DaoException extends Exception {
    public DaoException() {
    }

    public DaoException(String message) {
        super(message);
    }

    public DaoException(String message, Throwable cause) {
        super(message, cause);
    }

    public DaoException(Throwable cause) {
        super(cause);
    }
}
