/*
 * Maps Java String values straight to VARCHAR parameters and columns through the plain JDBC string
 * getters and setters, with no conversion step of its own.
 */
package welmevia.shared.jdbc.adaptor;

import welmevia.shared.jdbc.internal.JdbcContext;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class StringValueAdaptor
        extends JdbcValueAdaptor<String> {

    /**
     * Shared instance; the class keeps no fields, so one object can serve every caller.
     */
    public static final JdbcValueAdaptor<String> INSTANCE = new StringValueAdaptor();
    
    @Override
    public void _prepareInput(JdbcContext context, PreparedStatement statement, int pos, Object value)
            throws SQLException {
        // The cast fails with ClassCastException for any non-String value; no conversion is tried.
        statement.setString(pos, (String) value);
    }

    @Override
    public String _read(JdbcContext context, ResultSet resultSet, String name)
            throws SQLException {
        // JDBC getString returns null for SQL NULL, so NULL columns read as null.
        return resultSet.getString(name);
    }

    @Override
    public String _read(JdbcContext context, ResultSet resultSet, int pos)
            throws SQLException {
        return resultSet.getString(pos);
    }
    
    @Override
    protected String _read(JdbcContext context, CallableStatement statement, int pos) throws SQLException{
        return statement.getString(pos);
    }

    @Override
    public int getJdbcType() {
        return Types.VARCHAR;
    }

    @Override
    public Class<String> getJavaType() {
        return String.class;
    }
    
}
