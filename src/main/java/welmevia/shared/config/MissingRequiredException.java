/*
 * Unchecked exception signalling a missing required value; the four constructors pass message and
 * cause straight to RuntimeException.
 */
package welmevia.shared.config;

public class MissingRequiredException extends RuntimeException {

    public MissingRequiredException() {
    }

    public MissingRequiredException(String message) {
        super(message);
    }

    public MissingRequiredException(String message, Throwable cause) {
        super(message, cause);
    }

    public MissingRequiredException(Throwable cause) {
        super(cause);
    }
}
