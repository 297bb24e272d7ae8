/*
 * Binds and reads float values; BaseFactory registers it for Float and float but not for the FLOAT
 * type code.
 */
package welmevia.shared.jdbc.adaptor;

import welmevia.shared.jdbc.internal.JdbcContext;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class FloatValueAdaptor extends JdbcValueAdaptor<Float> {
    protected void _prepareInput(JdbcContext context, PreparedStatement statement, int pos, Object input) throws SQLException {
        Float value = (Float)input;
        // A null value throws NullPointerException on unboxing.
        statement.setFloat(pos, value);
    }

    protected Float _read(JdbcContext context, ResultSet resultSet, String name) throws SQLException {
        // SQL NULL reads as 0.0f, since getFloat returns 0 for NULL and wasNull is never checked.
        return resultSet.getFloat(name);
    }

    protected Float _read(JdbcContext context, ResultSet resultSet, int pos) throws SQLException {
        return resultSet.getFloat(pos);
    }

    protected Float _read(JdbcContext context, CallableStatement statement, int pos) throws SQLException {
        return statement.getFloat(pos);
    }

    public int getJdbcType() {
        return Types.FLOAT;
    }

    public Class<Float> getJavaType() {
        return Float.class;
    }
}
