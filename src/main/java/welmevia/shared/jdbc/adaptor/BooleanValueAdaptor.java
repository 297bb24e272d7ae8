/*
 * Handles primitive boolean values, which have no null state: a null input renders as the literal
 * false, and a SQL NULL column reads as false.
 */
package welmevia.shared.jdbc.adaptor;

import welmevia.shared.jdbc.internal.JdbcContext;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class BooleanValueAdaptor extends  JdbcValueAdaptor<Boolean> {


    protected String _toLiteral(Object value) {
        Boolean b = (Boolean)value;

        // Both null and Boolean.FALSE fall through to "false".
        if (b != null && b) {
            return "true";
        }
        return "false";
    }

    protected void _prepareInput(JdbcContext context, PreparedStatement statement, int pos, Object value) throws SQLException {
        Boolean b = (Boolean)value;
        // Unboxing means a null value throws NullPointerException here instead of binding NULL.
        statement.setBoolean(pos, b);
    }

    protected Boolean _read(JdbcContext context, ResultSet resultSet, String name) throws SQLException {
        // getBoolean already yields false for SQL NULL, and with no wasNull check that false is
        // what a NULL column reads as.
        Boolean b = resultSet.getBoolean(name);
        if(b == null){
            return false;
        }
        return b;
    }

    protected Boolean _read(JdbcContext context, ResultSet resultSet, int pos) throws SQLException {
        Boolean b = resultSet.getBoolean(pos);
        if(b == null){
            return false;
        }
        return b;
    }

    protected Boolean _read(JdbcContext context, CallableStatement statement, int pos) throws SQLException {
        Boolean b = statement.getBoolean(pos);
        if(b == null){
            return false;
        }
        return b;
    }

    public int getJdbcType() {
        return Types.BOOLEAN;
    }

    public Class<Boolean> getJavaType() {
        return Boolean.class;
    }
}
