/*
 * Wraps an SQLException in a JdbcException whose message carries the caller's label plus the
 * driver's error code, SQL state and message.
 */
package welmevia.shared.jdbc.internal;

import welmevia.shared.jdbc.exception.JdbcException;

import java.sql.SQLException;

public class DefaultJdbcExceptionTranslator implements JdbcExceptionTranslator {
    @Override
    public JdbcException translate(SQLException ex, String message) {
        // For example, label "x" with code 0, state 42P01 and message "m" gives: DbException: "x"
        // (Code:0, State:42P01 Message:m).
        message = String.format("DbException: \"%s\" (Code:%d, State:%s Message:%s)", message,
                ex.getErrorCode(), ex.getSQLState(), ex.getMessage());
        return new JdbcException(message, ex);
    }
}
