/*
 * Fatal RMI error mapped to status 400, like IllegalArgumentException, TransformException and
 * DeserializeException; it marks its message constructor and getMessage with @RmiMessage.
 */
package welmevia.shared.rmi;

public class RmiInvalidRequestException extends RmiFatalException {
    public RmiInvalidRequestException() {
    }

    public RmiInvalidRequestException(@RmiMessage String message) {
        super(message);
    }

    public RmiInvalidRequestException(String message, Throwable cause) {
        super(message, cause);
    }

    public RmiInvalidRequestException(Throwable cause) {
        super(cause);
    }

    @RmiMessage
    @Override
    public String getMessage() {
        return super.getMessage();
    }
}
