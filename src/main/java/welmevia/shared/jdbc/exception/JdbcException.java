package welmevia.shared.jdbc.exception;

/**
 * All wrapper class about JDBC exceptions must be extended from this class
 *
 */
public class JdbcException extends Exception {


    public JdbcException() {
    }

    public JdbcException(String message) {
        super(message);
    }

    public JdbcException(String message, Throwable throwable) {
        super(message, throwable);
    }

    /**
     * For example, (cause, "table %s", "t1") gives the message "table t1" with the cause attached.
     */
    public JdbcException(Throwable throwable, String format, Object... args) {
        this(String.format(format, args), throwable);
    }

    /**
     * The message becomes the cause's toString().
     */
    public JdbcException(Throwable throwable) {
        super(throwable);
    }
}
