/*
 * Base for value-related DAO errors, extending DaoException. The duplicate, not-found, reference
 * and required-value exceptions extend it.
 */
package welmevia.shared.dao;

public class DaoValueException extends DaoException {
    public DaoValueException() {
    }

    public DaoValueException(String message) {
        super(message);
    }

    public DaoValueException(String message, Throwable cause) {
        super(message, cause);
    }

    public DaoValueException(Throwable cause) {
        super(cause);
    }
}
