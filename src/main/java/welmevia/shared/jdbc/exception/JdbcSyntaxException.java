package welmevia.shared.jdbc.exception;

/**
 * Thrown exception is related to syntax error of the query to communicate the database
 *
 */
public class JdbcSyntaxException extends JdbcFatalException {


    /**
     * A subtype of JdbcFatalException, so handlers of fatal errors also receive it.
     */
    public JdbcSyntaxException() {
    }

    public JdbcSyntaxException(String message) {
        super(message);
    }

    public JdbcSyntaxException(String message, Throwable throwable) {
        super(message, throwable);
    }

    /**
     * The message is built with String.format(format, args) and the cause is kept.
     */
    public JdbcSyntaxException(Throwable throwable, String format, Object... args) {
        super(throwable, format, args);
    }

    public JdbcSyntaxException(Throwable throwable) {
        super(throwable);
    }
}
