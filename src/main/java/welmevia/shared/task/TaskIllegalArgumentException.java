/*
 * TaskFatalException subtype for bad task arguments. Each constructor forwards to the matching
 * superclass constructor.
 */
package welmevia.shared.task;

public class TaskIllegalArgumentException extends TaskFatalException {

    public TaskIllegalArgumentException() {

    }

    public TaskIllegalArgumentException(String message) {
        super(message);

    }

    public TaskIllegalArgumentException(String message, Throwable cause) {
        super(message, cause);

    }

    public TaskIllegalArgumentException(Throwable cause) {
        super(cause);

    }

}
