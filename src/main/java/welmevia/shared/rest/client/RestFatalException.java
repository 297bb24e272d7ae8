/*
 * Unchecked failure raised by RestClient when retrying cannot help: failed parameter or response
 * conversions and HTTP protocol errors.
 */
package welmevia.shared.rest.client;

public class RestFatalException extends RuntimeException {
    public RestFatalException() {
    }

    public RestFatalException(String message) {
        super(message);
    }

    public RestFatalException(String message, Throwable cause) {
        super(message, cause);
    }

    public RestFatalException(Throwable cause) {
        super(cause);
    }
}
