package welmevia.shared.rmi;

/**
 * Base of the RMI exceptions. RmiContext maps it, and subclasses without a handler of their own,
 * to status code 520.
 */
public class RmiException extends Exception {
    public RmiException() {
    }

    public RmiException(String message) {
        super(message);
    }

    public RmiException(String message, Throwable cause) {
        super(message, cause);
    }

    public RmiException(Throwable cause) {
        super(cause);
    }
}
