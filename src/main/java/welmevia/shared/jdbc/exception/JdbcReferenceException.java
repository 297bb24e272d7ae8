/*
 * Signals a foreign key reference problem; as a JdbcValueException it is caught by handlers of
 * value errors.
 */
package welmevia.shared.jdbc.exception;

/**
 *
 * Thrown exception is related to foreign key reference
 */
public class JdbcReferenceException extends JdbcValueException {


    public JdbcReferenceException() {
    }

    public JdbcReferenceException(String message) {
        super(message);
    }

    public JdbcReferenceException(String message, Throwable throwable) {
        super(message, throwable);
    }

    /**
     * The message comes from String.format(format, args) in JdbcException; throwable becomes the
     * cause.
     */
    public JdbcReferenceException(Throwable throwable, String format, Object... args) {
        super(throwable, format, args);
    }

    public JdbcReferenceException(Throwable throwable) {
        super(throwable);
    }
}
