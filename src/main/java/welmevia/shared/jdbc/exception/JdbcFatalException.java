package welmevia.shared.jdbc.exception;

/**
 * Base exception for fatal errors like query syntax issue, column name reference etc.
 */
public class JdbcFatalException extends JdbcException {


    /**
     * A subtype of JdbcException that is kept separate from JdbcValueException.
     */
    public JdbcFatalException() {
    }

    public JdbcFatalException(String message) {
        super(message);
    }

    public JdbcFatalException(String message, Throwable throwable) {
        super(message, throwable);
    }

    /**
     * Formats the message itself and chains to the (message, cause) constructor.
     */
    public JdbcFatalException(Throwable throwable, String format, Object... args) {
        this(String.format(format, args), throwable);
    }

    public JdbcFatalException(Throwable throwable) {
        super(throwable);
    }
}
