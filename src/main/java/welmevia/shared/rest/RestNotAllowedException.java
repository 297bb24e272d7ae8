/*
 * Marks a REST request whose access is forbidden, as a RestErrorException subtype whose
 * constructors pass message and cause straight to the parent.
 */
package welmevia.shared.rest;

/**
 *  Thrown when the access is forbidden.
 */
public class RestNotAllowedException extends RestErrorException {
    public RestNotAllowedException() {
    }

    public RestNotAllowedException(String message) {
        super(message);
    }

    public RestNotAllowedException(String message, Throwable cause) {
        super(message, cause);
    }

    public RestNotAllowedException(Throwable cause) {
        super(cause);
    }
}
