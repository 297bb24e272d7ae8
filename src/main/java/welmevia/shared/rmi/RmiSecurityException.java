/*
 * An RmiInvalidRequestException subtype with four constructors that pass straight to the
 * superclass; the message constructor and getMessage carry @RmiMessage.
 */
package welmevia.shared.rmi;

public class RmiSecurityException extends RmiInvalidRequestException {
    public RmiSecurityException() {
    }

    public RmiSecurityException(@RmiMessage String message) {
        super(message);
    }

    public RmiSecurityException(String message, Throwable cause) {
        super(message, cause);
    }

    public RmiSecurityException(Throwable cause) {
        super(cause);
    }

    @Override
    @RmiMessage
    public String getMessage() {
        return super.getMessage();
    }
}
