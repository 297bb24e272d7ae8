package welmevia.shared.concurrent;

/**
 * Thrown when an item cannot be added because the queue is full.
 */
public class QueueFullException extends Exception {

    public QueueFullException(String message) {
        super(message);
    }
}
