/*
 * Signals an I/O failure. It extends JdbcException directly, so catch blocks for
 * JdbcFatalException or JdbcValueException do not catch it.
 */
package welmevia.shared.jdbc.exception;

public class JdbcIOException extends JdbcException {
    
    
    public JdbcIOException() {
    }

    public JdbcIOException(String message) {
        super(message);
    }

    public JdbcIOException(String message, Throwable throwable) {
        super(message, throwable);
    }

    /**
     * JdbcException formats the message from format and args.
     */
    public JdbcIOException(Throwable throwable, String format, Object... args) {
        super(throwable, format, args);
    }

    public JdbcIOException(Throwable throwable) {
        super(throwable);
    }
}
