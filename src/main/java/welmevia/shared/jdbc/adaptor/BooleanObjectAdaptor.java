/*
 * Handles nullable Boolean values, keeping SQL NULL distinct from false when binding, reading and
 * rendering literals.
 */
package welmevia.shared.jdbc.adaptor;

import welmevia.shared.jdbc.internal.JdbcContext;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class BooleanObjectAdaptor extends JdbcValueAdaptor<Boolean> {
    protected String _toLiteral(Object value) {
        Boolean b = (Boolean)value;
        if (b == null) {
            // Null renders as the unquoted SQL keyword null.
            return "null";
        }
        return b ? "true" : "false";
    }

    protected void _prepareInput(JdbcContext context, PreparedStatement statement, int pos, Object value) throws SQLException {
        Boolean b = (Boolean)value;
        if (b == null) {
            // Null binds as NULL typed BOOLEAN, taken from getJdbcType.
            statement.setNull(pos, getJdbcType());
        }
        else {
           statement.setBoolean(pos, b);
        }
    }

    protected Boolean _read(JdbcContext context, ResultSet resultSet, String name) throws SQLException {
        // getBoolean returns false for NULL, so wasNull must be checked right after it to tell
        // NULL from a stored false.
        Boolean b = resultSet.getBoolean(name);
        if (resultSet.wasNull()) return null;
        return b;
    }

    protected Boolean _read(JdbcContext context, ResultSet resultSet, int pos) throws SQLException {
        Boolean b = resultSet.getBoolean(pos);
        if (resultSet.wasNull()) return null;
        return b;
    }

    protected Boolean _read(JdbcContext context, CallableStatement statement, int pos) throws SQLException {
        Boolean b = statement.getBoolean(pos);
        if (statement.wasNull()) return null;
        return b;
    }

    public int getJdbcType() {
        return Types.BOOLEAN;
    }

    public Class<Boolean> getJavaType() {
        return Boolean.class;
    }
}
