/*
 * Handles nullable Integer values, reading SQL NULL as null. BaseFactory also uses it for the
 * INTEGER and BIT type codes, so BIT columns read as Integer.
 */
package welmevia.shared.jdbc.adaptor;

import welmevia.shared.jdbc.internal.JdbcContext;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class IntegerObjectAdaptor  extends  JdbcValueAdaptor<Integer> {

    protected void _prepareInput(JdbcContext context, PreparedStatement statement, int pos, Object value) throws SQLException {
        Integer i = (Integer)value;
        // Binding unboxes, so a null value throws NullPointerException rather than binding NULL.
        statement.setInt(pos, i);
    }

    protected Integer _read(JdbcContext context, ResultSet resultSet, String name) throws SQLException {
        Integer i = resultSet.getInt(name);
         // wasNull must follow getInt directly, since getInt gives 0 for NULL.
         if (resultSet.wasNull()) return null;
        return i;
    }

    protected Integer _read(JdbcContext context, ResultSet resultSet, int pos) throws SQLException {
        Integer i = resultSet.getInt(pos);
         if (resultSet.wasNull()) return null;
        return i;
    }

    protected Integer _read(JdbcContext context, CallableStatement statement, int pos) throws SQLException {
        Integer i = statement.getInt(pos);
         if (statement.wasNull()) return null;
        return i;
    }

    public int getJdbcType() {
        return Types.INTEGER;
    }

    public Class<Integer> getJavaType() {
        return Integer.class;
    }

    protected String _toLiteral(Object value) {
         // A null value throws NullPointerException here.
         return value.toString();
    }
}
