/*
 * Checked exception for lookup failures, which DiSession logs at debug level and rethrows
 * unchanged.
 */
package welmevia.shared.di;

public class DiTransientException extends Exception {
    public DiTransientException() {
    }

    public DiTransientException(String message) {
        super(message);
    }

    public DiTransientException(String message, Throwable cause) {
        super(message, cause);
    }

    public DiTransientException(Throwable cause) {
        super(cause);
    }
}
