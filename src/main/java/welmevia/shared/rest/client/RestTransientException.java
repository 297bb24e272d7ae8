/*
 * Checked failure that RestClient retries across three attempts, rethrowing the last one when
 * every attempt fails this way.
 */
package welmevia.shared.rest.client;

public class RestTransientException extends Exception {
    public RestTransientException() {
    }

    public RestTransientException(String message) {
        super(message);
    }

    public RestTransientException(String message, Throwable cause) {
        super(message, cause);
    }

    public RestTransientException(Throwable cause) {
        super(cause);
    }
}
