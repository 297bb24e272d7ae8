/*
 * Recoverable RMI error registered at status 503, which the superclass lookup finds before the 521
 * of RmiRecoverableException.
 */
package welmevia.shared.rmi;

public class RmiRecoverableServerException extends RmiRecoverableException {
    public RmiRecoverableServerException() {
    }

    public RmiRecoverableServerException(String message) {
        super(message);
    }

    public RmiRecoverableServerException(String message, Throwable cause) {
        super(message, cause);
    }

    public RmiRecoverableServerException(Throwable cause) {
        super(cause);
    }
}
