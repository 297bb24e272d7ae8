package welmevia.shared.jdbc.exception;

/**
 * This kind of exception will be thrown when the effected row of UPDATE or DELETE Operation is zero.
 *
 */
public class JdbcStaleDataException extends JdbcValueException {


    /**
     * A subtype of JdbcValueException, so it is caught together with constraint violations.
     */
    public JdbcStaleDataException() {
    }

    public JdbcStaleDataException(String message) {
        super(message);
    }

    public JdbcStaleDataException(String message, Throwable throwable) {
        super(message, throwable);
    }

    /**
     * The message is built with String.format(format, args) and the cause is kept.
     */
    public JdbcStaleDataException(Throwable throwable, String format, Object... args) {
        super(throwable, format, args);
    }

    public JdbcStaleDataException(Throwable throwable) {
        super(throwable);
    }
}
