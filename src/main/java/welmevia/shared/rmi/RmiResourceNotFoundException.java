/*
 * Direct RmiException subclass with no entry in RmiContext's defaults, so its class lookup walks
 * up to RmiException and yields 520, not 404.
 */
package welmevia.shared.rmi;

public class RmiResourceNotFoundException extends RmiException {

    public RmiResourceNotFoundException() {
    }

    public RmiResourceNotFoundException(String message) {
        super(message);
    }

    public RmiResourceNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public RmiResourceNotFoundException(Throwable cause) {
        super(cause);
    }
}
