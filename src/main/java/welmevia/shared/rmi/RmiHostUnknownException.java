/*
 * Fatal RMI error for which RmiContext registers status 502; it adds nothing beyond the
 * RmiFatalException constructors.
 */
package welmevia.shared.rmi;

public class RmiHostUnknownException extends RmiFatalException {
    public RmiHostUnknownException() {
    }

    public RmiHostUnknownException(String message) {
        super(message);
    }

    public RmiHostUnknownException(String message, Throwable cause) {
        super(message, cause);
    }

    public RmiHostUnknownException(Throwable cause) {
        super(cause);
    }
}
