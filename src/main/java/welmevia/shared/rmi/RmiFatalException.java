package welmevia.shared.rmi;

/**
 * Abstract. Subclasses without their own handler fall back to code 522 through RmiContext's
 * superclass lookup.
 */
public abstract class RmiFatalException extends RmiException {
    public RmiFatalException() {
    }

    public RmiFatalException(String message) {
        super(message);
    }

    public RmiFatalException(String message, Throwable cause) {
        super(message, cause);
    }

    public RmiFatalException(Throwable cause) {
        super(cause);
    }
}
