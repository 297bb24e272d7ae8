package welmevia.shared.jdbc.exception;

/**
 * Thrown exception is related to some Database object like table, view, schema, role or database etc... that the object is not existing
 *
 */
public class JdbcDbObjectNotExistException extends JdbcFatalException {


    /**
     * A subtype of JdbcFatalException, so handlers of fatal errors also receive it.
     */
    public JdbcDbObjectNotExistException() {
    }

    public JdbcDbObjectNotExistException(String message) {
        super(message);
    }

    public JdbcDbObjectNotExistException(String message, Throwable throwable) {
        super(message, throwable);
    }

    /**
     * The message is built with String.format(format, args) and the cause is kept.
     */
    public JdbcDbObjectNotExistException(Throwable throwable, String format, Object... args) {
        super(throwable, format, args);
    }

    public JdbcDbObjectNotExistException(Throwable throwable) {
        super(throwable);
    }
}
