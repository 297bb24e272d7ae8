package welmevia.shared.rmi;

/**
 * Abstract. Subclasses without their own handler resolve to status 521 through RmiContext's
 * superclass walk.
 */
public abstract class RmiRecoverableException extends RmiException {
    public RmiRecoverableException() {
    }

    public RmiRecoverableException(String message) {
        super(message);
    }

    public RmiRecoverableException(String message, Throwable cause) {
        super(message, cause);
    }

    public RmiRecoverableException(Throwable cause) {
        super(cause);
    }
}
