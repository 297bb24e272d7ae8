/*
 * Fatal JDBC exception type that the Postgres translator raises for one internal-error message.
 * Every constructor just forwards to JdbcFatalException.
 */
package welmevia.shared.jdbc.driver.postgres;

import welmevia.shared.jdbc.exception.JdbcFatalException;

public class PostgresFunctionCacheException extends JdbcFatalException {

    public PostgresFunctionCacheException() {
    }

    public PostgresFunctionCacheException(String s) {
        super(s);
    }

    public PostgresFunctionCacheException(String s, Throwable throwable) {
        super(s, throwable);
    }

    /**
     * Passes a cause plus a format string and its arguments to the superclass, which builds the
     * message.
     */
    public PostgresFunctionCacheException(Throwable throwable, String format, Object... args) {
        super(throwable, format, args);
    }

    public PostgresFunctionCacheException(Throwable throwable) {
        super(throwable);
    }
    
}
