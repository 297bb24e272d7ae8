/*
 * Turns a SQLException from the Postgres driver into the library's typed JdbcException subclasses
 * by inspecting its five-character SQLSTATE. This lets callers catch duplicates, missing objects,
 * connection failures and similar errors by type. For a batch failure, the chained exception is
 * classified instead of the batch wrapper. States that are not recognised fall through to the
 * default translator.
 */
package welmevia.shared.jdbc.driver.postgres;

import welmevia.shared.jdbc.exception.JdbcDbObjectAlreadyExistsException;
import welmevia.shared.jdbc.exception.JdbcDbObjectNotExistException;
import welmevia.shared.jdbc.exception.JdbcDuplicateValueException;
import welmevia.shared.jdbc.exception.JdbcException;
import welmevia.shared.jdbc.exception.JdbcIOException;
import welmevia.shared.jdbc.exception.JdbcReferenceException;
import welmevia.shared.jdbc.exception.JdbcRequiredValueException;
import welmevia.shared.jdbc.exception.JdbcStaleDataException;
import welmevia.shared.jdbc.exception.JdbcSyntaxException;
import welmevia.shared.jdbc.exception.JdbcValueException;
import welmevia.shared.jdbc.exception.JdbcValueTooLongException;
import welmevia.shared.jdbc.internal.DefaultJdbcExceptionTranslator;
import welmevia.shared.jdbc.internal.JdbcExceptionTranslator;
import welmevia.shared.util.ControlUtil;
import welmevia.shared.util.StringUtil;

import java.sql.BatchUpdateException;
import java.sql.SQLException;

public class PostgresExceptionTranslator implements JdbcExceptionTranslator {

    /**
     * Fallback for every state not matched below.
     */
    private JdbcExceptionTranslator standard = new DefaultJdbcExceptionTranslator();

    @Override
    public JdbcException translate(SQLException ex, String message) {
        // A failed batch carries the failing statement's exception as its next exception, so that
        // one is classified.
        if (ex instanceof BatchUpdateException) {
            ex = ((BatchUpdateException) ex).getNextException();
        }
        // Joins the caller's message and the driver's message with "; ", skipping nulls. For
        // example, "insert user" plus "ERROR: ..." gives "insert user; ERROR: ...".
        final String full = StringUtil.joinSkipNulls("; ", message, ex.getMessage());
        final String exState = ControlUtil.nullif(ex.getSQLState(), "");
        final String exMessage = ControlUtil.nullif(ex.getMessage(), "");

        // Checks run in order and the first match wins. Class 08 covers every connection
        // exception, so any of them becomes an I/O failure.
        if (exState.startsWith("08")) {
            return new JdbcIOException(full);
        }
        // 42P01 is undefined table. 42P06, 42P07 and 42723 are duplicate schema, duplicate table
        // and duplicate function, and all three become already-exists.
        if (exState.startsWith("42P01")) {
            return new JdbcDbObjectNotExistException(full);
        }
        if (exState.equals("42P06")) {
            return new JdbcDbObjectAlreadyExistsException(full);
        }
        if (exState.equals("42P07")) {
            return new JdbcDbObjectAlreadyExistsException(full);
        }
        if (exState.equals("42723")) {
            return new JdbcDbObjectAlreadyExistsException(full);
        }
        // 42601 is syntax error.
        if (exState.equals("42601")) {
            return new JdbcSyntaxException(full);
        }
        // These are class 23 integrity violations: 23505 is a unique violation, 23502 is not-null
        // and 23503 is foreign key.
        if (exState.startsWith("23505")) {
            return new JdbcDuplicateValueException(full);
        }
        if (exState.startsWith("23502")) {
            return new JdbcRequiredValueException(full);
        }
        if (exState.startsWith("23503")) {
            return new JdbcReferenceException(full);
        }
        // 22001 is string data right truncation, and 22023 is invalid parameter value.
        if (exState.startsWith("22001")) {
            return new JdbcValueTooLongException(full);
        }
        if (exState.startsWith("22023")) {
            return new JdbcValueException(full);
        }
        // P0001 is an exception raised from PL/pgSQL. Only messages mentioning "Version" are
        // treated as stale data, and they keep the driver message alone, without the caller's
        // message.
        if (exState.equals("P0001") && exMessage.contains("Version")) {
            return new JdbcStaleDataException(exMessage);
        }
        // Internal errors of class XX with error code 0 and this message text get their own fatal
        // exception type.
        if (exState.startsWith("XX") && ex.getErrorCode() == 0 && exMessage.contains("cache id 27")) {
            return new PostgresFunctionCacheException(exMessage);
        }

        return standard.translate(ex, message);
    }
}
