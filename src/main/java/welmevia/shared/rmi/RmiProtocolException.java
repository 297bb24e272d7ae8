/*
 * Fatal RMI error that RmiContext maps to status 501; it only passes its arguments on to
 * RmiFatalException.
 */
package welmevia.shared.rmi;

public class RmiProtocolException extends RmiFatalException {
    public RmiProtocolException() {
    }

    public RmiProtocolException(String message) {
        super(message);
    }

    public RmiProtocolException(String message, Throwable cause) {
        super(message, cause);
    }

    public RmiProtocolException(Throwable cause) {
        super(cause);
    }
}
