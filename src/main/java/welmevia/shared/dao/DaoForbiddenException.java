/*
 * Forbidden-access DAO error extending DaoException. Each constructor passes message and cause
 * unchanged to the superclass.
 */
package welmevia.shared.dao;

public class DaoForbiddenException extends DaoException {
    public DaoForbiddenException() {
    }

    public DaoForbiddenException(String message) {
        super(message);
    }

    public DaoForbiddenException(String message, Throwable cause) {
        super(message, cause);
    }

    public DaoForbiddenException(Throwable cause) {
        super(cause);
    }
}
