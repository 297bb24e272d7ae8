/*
 * Narrower RestValueErrorException, so callers that catch the value-error type also receive it; as
 * a checked type it must be declared or handled.
 */
package welmevia.shared.rest.client;

public class RestSessionExpiredException extends RestValueErrorException {
    public RestSessionExpiredException() {
    }

    public RestSessionExpiredException(String message) {
        super(message);
    }

    public RestSessionExpiredException(String message, Throwable cause) {
        super(message, cause);
    }

    public RestSessionExpiredException(Throwable cause) {
        super(cause);
    }
}
