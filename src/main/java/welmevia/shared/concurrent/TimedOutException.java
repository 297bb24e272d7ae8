package welmevia.shared.concurrent;

/**
 * Thrown when a run did not finish within its time.
 */
public class TimedOutException extends RuntimeException {

    public TimedOutException(String message) {
        super(message);
    }
}
