package welmevia.shared.dao;

/**
 * The store could not be reached or read; transient, so the call may be retried.
 */
public class DaoIOException extends DaoTransientException {
    public DaoIOException(String message, Throwable cause) {
        super(message, cause);
    }

    public DaoIOException(Throwable cause) {
        super(cause);
    }
}
