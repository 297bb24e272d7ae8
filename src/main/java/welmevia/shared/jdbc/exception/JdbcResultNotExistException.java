package welmevia.shared.jdbc.exception;

/**
 * The thrown exception is related to unavailability of the first result of a result set
 *
 */
public class JdbcResultNotExistException extends JdbcFatalException {


    /**
     * A subtype of JdbcFatalException, so an empty first result counts as a fatal error.
     */
    public JdbcResultNotExistException() {
    }

    public JdbcResultNotExistException(String message) {
        super(message);
    }

    public JdbcResultNotExistException(String message, Throwable throwable) {
        super(message, throwable);
    }

    /**
     * The message is built with String.format(format, args) and the cause is kept.
     */
    public JdbcResultNotExistException(Throwable throwable, String format, Object... args) {
        super(throwable, format, args);
    }

    public JdbcResultNotExistException(Throwable throwable) {
        super(throwable);
    }
}
