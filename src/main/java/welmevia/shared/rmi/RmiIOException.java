/*
 * Recoverable RMI error that RmiContext maps to status 504 rather than the 521 of its parent.
 */
package welmevia.shared.rmi;

public class RmiIOException extends RmiRecoverableException {
    public RmiIOException() {
    }

    public RmiIOException(String message) {
        super(message);
    }

    public RmiIOException(String message, Throwable cause) {
        super(message, cause);
    }

    public RmiIOException(Throwable cause) {
        super(cause);
    }
}
