package welmevia.shared.rest;

/**
 * Error in handling a rest request. RestRouter maps it, and subclasses without a handler of their
 * own, to 400.
 */
public class RestErrorException extends Exception {
    public RestErrorException() {
    }

    public RestErrorException(String message) {
        super(message);
    }

    public RestErrorException(String message, Throwable cause) {
        super(message, cause);
    }

    public RestErrorException(Throwable cause) {
        super(cause);
    }
}
