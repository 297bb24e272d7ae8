package welmevia.shared.serialization.old;

/**
 * Checked exception thrown when a string cannot be read back into a value.
 */
public class DeserializeException extends Exception {

    public DeserializeException(String message) {
        super(message);
    }

    public DeserializeException(Throwable cause) {
        super(cause);
    }
}
