package welmevia.shared.util;

/**
 * Thrown when a string template cannot be rendered.
 */
public class StringFormatException extends RuntimeException {

    public StringFormatException(String message) {
        super(message);
    }
}
