/*
 * Signals a duplicate value. It is a DaoValueException subtype whose four constructors pass
 * message and cause straight to the superclass.
 */
package welmevia.shared.dao;

public class DaoDuplicateValueException extends DaoValueException {
    public DaoDuplicateValueException() {
    }

    public DaoDuplicateValueException(String message) {
        super(message);
    }

    public DaoDuplicateValueException(String message, Throwable cause) {
        super(message, cause);
    }

    public DaoDuplicateValueException(Throwable cause) {
        super(cause);
    }
}
