/*
 * Signals an unknown REST path; RestResource throws it when a token matches neither of its names
 * or no nested node is found.
 */
package welmevia.shared.rest;

/**
 * Resource not found.
 */
public class RestResourceNotFoundException extends RestErrorException {
    public RestResourceNotFoundException() {

    }

    public RestResourceNotFoundException(String message) {
        super(message);
    }

    public RestResourceNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public RestResourceNotFoundException(Throwable cause) {
        super(cause);
    }
}
