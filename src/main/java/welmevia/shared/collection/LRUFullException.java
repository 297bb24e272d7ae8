/*
 * A checked exception, so callers must catch or declare it; the four constructors pass message and
 * cause straight to Exception.
 */
package welmevia.shared.collection;

/**
 * Signals that the LRU pool is full.
 */
public class LRUFullException extends Exception {
    public LRUFullException() {
    }

    public LRUFullException(String message) {
        super(message);
    }

    public LRUFullException(String message, Throwable cause) {
        super(message, cause);
    }

    public LRUFullException(Throwable cause) {
        super(cause);
    }
}
