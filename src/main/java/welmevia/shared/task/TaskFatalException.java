package welmevia.shared.task;

/**
 * Thrown from a task to fail its run at once: TaskMethod always counts this type (and its
 * subclasses) as fatal, so the run is not retried.
 */
public class TaskFatalException extends RuntimeException {

    public TaskFatalException() {
    }

    public TaskFatalException(String message) {
        super(message);
    }

    public TaskFatalException(String message, Throwable cause) {
        super(message, cause);
    }

    public TaskFatalException(Throwable cause) {
        super(cause);
    }
}
