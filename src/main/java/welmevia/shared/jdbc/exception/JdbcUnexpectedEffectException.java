/*
 * Signals that an insert or batch update affected an unexpected number of rows; it is a
 * JdbcValueException, not a JdbcFatalException.
 */
package welmevia.shared.jdbc.exception;

/**
 * Thrown exception is related to effected row of insertion, batch update operation.
 *
 */
public class JdbcUnexpectedEffectException extends JdbcValueException {


    public JdbcUnexpectedEffectException() {
    }

    public JdbcUnexpectedEffectException(String message) {
        super(message);
    }

    public JdbcUnexpectedEffectException(String message, Throwable throwable) {
        super(message, throwable);
    }

    /**
     * Passes format and args up to JdbcException, which formats them with String.format and keeps
     * throwable as the cause.
     */
    public JdbcUnexpectedEffectException(Throwable throwable, String format, Object... args) {
        super(throwable, format, args);
    }

    public JdbcUnexpectedEffectException(Throwable throwable) {
        super(throwable);
    }
}
