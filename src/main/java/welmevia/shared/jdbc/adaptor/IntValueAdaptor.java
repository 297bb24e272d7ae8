/*
 * Handles primitive int values: SQL NULL reads as 0, and only literal rendering produces NULL.
 */
package welmevia.shared.jdbc.adaptor;

import welmevia.shared.jdbc.internal.JdbcContext;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class IntValueAdaptor extends JdbcValueAdaptor<Integer> {

    protected void _prepareInput(JdbcContext context, PreparedStatement statement, int pos, Object value) throws SQLException {
        Integer i = (Integer)value;
        // Unboxing requires a non-null value; null throws NullPointerException.
        statement.setInt(pos, i);
    }

    protected Integer _read(JdbcContext context, ResultSet resultSet, String name) throws SQLException {
        // getInt returns 0 for SQL NULL and the boxed result is never null, so a NULL column reads
        // as 0.
        Integer i = resultSet.getInt(name);
        if(i == null){
            return 0;
        }
        return i;
    }

    protected Integer _read(JdbcContext context, ResultSet resultSet, int pos) throws SQLException {
        Integer i = resultSet.getInt(pos);
        if(i == null){
            return 0;
        }
        return i;
    }

    protected Integer _read(JdbcContext context, CallableStatement statement, int pos) throws SQLException {
        Integer i = statement.getInt(pos);
         if(i == null){
            return 0;
        }
        return i;
    }

    public int getJdbcType() {
        return Types.INTEGER;
    }

    public Class<Integer> getJavaType() {
        return Integer.class;
    }

    protected String _toLiteral(Object value) {
        // Null renders as the keyword NULL, any other value as its decimal text, so 42 renders as
        // 42.
        return value == null ? "NULL" : value.toString();
    }
}
