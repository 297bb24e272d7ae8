/*
 * Not-found DAO error under DaoValueException, and the parent of DaoObjectIsDeletedException. Its
 * constructors delegate message and cause unchanged.
 */
package welmevia.shared.dao;

public class DaoObjectNotFoundException extends DaoValueException {
    public DaoObjectNotFoundException() {
    }

    public DaoObjectNotFoundException(String message) {
        super(message);
    }

    public DaoObjectNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public DaoObjectNotFoundException(Throwable cause) {
        super(cause);
    }
}
