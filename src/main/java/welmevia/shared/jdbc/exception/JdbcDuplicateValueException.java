/*
 * Signals a duplicated value; being a JdbcValueException, it is caught by handlers of value
 * errors.
 */
package welmevia.shared.jdbc.exception;

/**
 * Thrown exception is related to duplication of value
 *
 */
public class JdbcDuplicateValueException extends JdbcValueException {


    public JdbcDuplicateValueException() {
    }

    public JdbcDuplicateValueException(String message) {
        super(message);
    }

    public JdbcDuplicateValueException(String message, Throwable throwable) {
        super(message, throwable);
    }

    /**
     * The message is built by String.format(format, args) in JdbcException, with throwable as the
     * cause.
     */
    public JdbcDuplicateValueException(Throwable throwable, String format, Object... args) {
        super(throwable, format, args);
    }

    public JdbcDuplicateValueException(Throwable throwable) {
        super(throwable);
    }
}
