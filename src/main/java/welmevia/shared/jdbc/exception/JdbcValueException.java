package welmevia.shared.jdbc.exception;

/**
 * Base exception for database error caused by violation of data value constrain of database like null constrain, maximum length constrain, foreign key constrain
 * and foreign key reference invalidation.
 *
 */
public class JdbcValueException extends JdbcException {


    /**
     * A direct JdbcException subtype that is separate from JdbcFatalException, so catching one
     * never catches the other.
     */
    public JdbcValueException() {
    }

    public JdbcValueException(String message) {
        super(message);
    }

    public JdbcValueException(String message, Throwable throwable) {
        super(message, throwable);
    }

    /**
     * The message is built with String.format(format, args) and the cause is kept.
     */
    public JdbcValueException(Throwable throwable, String format, Object... args) {
        super(throwable, format, args);
    }

    public JdbcValueException(Throwable throwable) {
        super(throwable);
    }
}
