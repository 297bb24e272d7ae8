package welmevia.shared.util;

/**
 * Unchecked exception for errors that retrying will not mend: misconfiguration, misuse, or a
 * failure that the caller cannot handle.
 */
public class FatalException extends RuntimeException {

    /**
     * A FatalException is returned as is; any other exception becomes the cause of a new one.
     */
    public static FatalException wrap(Exception ex) {
        if (ex instanceof FatalException) {
            return (FatalException) ex;
        }
        return new FatalException(ex);
    }

    public FatalException() {
    }

    public FatalException(String message) {
        super(message);
    }

    public FatalException(String message, Throwable cause) {
        super(message, cause);
    }

    public FatalException(Throwable cause) {
        super(cause);
    }
}
