/*
 * Fatal RMI error that RmiContext maps to status 500; it carries @RmiMessage on its one-string
 * constructor parameter and on getMessage, whose override only adds that mark.
 */
package welmevia.shared.rmi;

public class RmiFatalServerException extends RmiFatalException {
    public RmiFatalServerException() {
    }

    public RmiFatalServerException(@RmiMessage String message) {
        super(message);
    }

    public RmiFatalServerException(String message, Throwable cause) {
        super(message, cause);
    }

    public RmiFatalServerException(Throwable cause) {
        super(cause);
    }

    @RmiMessage
    @Override
    public String getMessage() {
        return super.getMessage();
    }
}
