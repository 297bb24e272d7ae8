package welmevia.shared.transform;

/**
 * Checked exception thrown when a value cannot be transformed from one type to another.
 */
public class TransformException extends Exception {

    public TransformException(String message) {
        super(message);
    }

    public TransformException(String message, Throwable cause) {
        super(message, cause);
    }

    public TransformException(Throwable cause) {
        super(cause);
    }
}
