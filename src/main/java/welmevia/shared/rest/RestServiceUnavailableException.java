/*
 * Checked exception that RestRouter's default handlers answer with HTTP 503.
 */
package welmevia.shared.rest;

public class RestServiceUnavailableException extends Exception {
    public RestServiceUnavailableException(String message)
    {
        super(message);
    }
}
