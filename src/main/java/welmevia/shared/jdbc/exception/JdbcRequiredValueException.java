/*
 * Signals a violated not-null constraint as a subclass of JdbcValueException; each constructor
 * passes straight to the superclass.
 */
package welmevia.shared.jdbc.exception;

/**
 * Value Exception is related to null constraint
 *
 */
public class JdbcRequiredValueException extends JdbcValueException {


    public JdbcRequiredValueException() {
    }

    public JdbcRequiredValueException(String message) {
        super(message);
    }

    public JdbcRequiredValueException(String message, Throwable throwable) {
        super(message, throwable);
    }

    /**
     * The formatted message is built with String.format in JdbcException.
     */
    public JdbcRequiredValueException(Throwable throwable, String format, Object... args) {
        super(throwable, format, args);
    }

    public JdbcRequiredValueException(Throwable throwable) {
        super(throwable);
    }
}
