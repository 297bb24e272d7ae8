/*
 * Required-value DAO error under DaoValueException. Its constructors hand message and cause
 * unchanged to the superclass.
 */
package welmevia.shared.dao;

public class DaoRequiredValueException extends DaoValueException {
    public DaoRequiredValueException() {
    }

    public DaoRequiredValueException(String message) {
        super(message);
    }

    public DaoRequiredValueException(String message, Throwable cause) {
        super(message, cause);
    }

    public DaoRequiredValueException(Throwable cause) {
        super(cause);
    }
}
