package welmevia.shared.jdbc.exception;

/**
 * The thrown exception is related only to database object like table, view, index, schema, role or database etc...
 *
 */
public class JdbcDbObjectAlreadyExistsException extends JdbcFatalException {


    /**
     * A subtype of JdbcFatalException. PostgresUtil catches it to treat an existing schema or
     * table as success.
     */
    public JdbcDbObjectAlreadyExistsException() {
    }

    public JdbcDbObjectAlreadyExistsException(String message) {
        super(message);
    }

    public JdbcDbObjectAlreadyExistsException(String message, Throwable throwable) {
        super(message, throwable);
    }

    /**
     * The message is built with String.format(format, args) and the cause is kept.
     */
    public JdbcDbObjectAlreadyExistsException(Throwable throwable, String format, Object... args) {
        super(throwable, format, args);
    }

    public JdbcDbObjectAlreadyExistsException(Throwable throwable) {
        super(throwable);
    }
}
