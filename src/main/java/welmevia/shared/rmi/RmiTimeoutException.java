/*
 * An RmiRecoverableException subtype; RmiClientProxyHandler raises it when an HTTP call times out.
 */
package welmevia.shared.rmi;

public class RmiTimeoutException extends RmiRecoverableException {
    public RmiTimeoutException() {
    }

    public RmiTimeoutException(String message) {
        super(message);
    }

    public RmiTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }

    public RmiTimeoutException(Throwable cause) {
        super(cause);
    }
}
