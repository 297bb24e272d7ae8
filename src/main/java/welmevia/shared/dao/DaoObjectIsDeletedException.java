/*
 * Deleted-object case of DaoObjectNotFoundException, so handlers that catch not-found also catch
 * it. Its constructors delegate unchanged.
 */
package welmevia.shared.dao;

public class DaoObjectIsDeletedException extends DaoObjectNotFoundException {
    public DaoObjectIsDeletedException() {
    }

    public DaoObjectIsDeletedException(String message) {
        super(message);
    }

    public DaoObjectIsDeletedException(String message, Throwable cause) {
        super(message, cause);
    }

    public DaoObjectIsDeletedException(Throwable cause) {
        super(cause);
    }
}
