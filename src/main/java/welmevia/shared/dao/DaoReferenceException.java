/*
 * Reference-related DAO error under DaoValueException. Its four constructors pass message and
 * cause straight to the superclass.
 */
package welmevia.shared.dao;

public class DaoReferenceException extends DaoValueException {
    public DaoReferenceException() {
    }

    public DaoReferenceException(String message) {
        super(message);
    }

    public DaoReferenceException(String message, Throwable cause) {
        super(message, cause);
    }

    public DaoReferenceException(Throwable cause) {
        super(cause);
    }
}
