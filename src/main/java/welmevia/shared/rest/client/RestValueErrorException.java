/*
 * Checked failure that RestClient throws at once, without retry, for value-error status codes and
 * unknown hosts.
 */
package welmevia.shared.rest.client;

public class RestValueErrorException extends Exception {
    public RestValueErrorException() {
    }

    public RestValueErrorException(String message) {
        super(message);
    }

    public RestValueErrorException(String message, Throwable cause) {
        super(message, cause);
    }

    public RestValueErrorException(Throwable cause) {
        super(cause);
    }

}
