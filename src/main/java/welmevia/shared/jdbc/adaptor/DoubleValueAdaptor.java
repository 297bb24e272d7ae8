/*
 * Binds and reads double values; BaseFactory uses it for Double, double, and the DOUBLE and FLOAT
 * type codes.
 */
package welmevia.shared.jdbc.adaptor;

import welmevia.shared.jdbc.internal.JdbcContext;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class DoubleValueAdaptor extends JdbcValueAdaptor<Double> {
    protected void _prepareInput(JdbcContext context, PreparedStatement statement, int pos, Object input) throws SQLException {
        Double value = (Double)input;
        // Unboxing needs a non-null value; null throws NullPointerException.
        statement.setDouble(pos, value);
    }

    protected Double _read(JdbcContext context, ResultSet resultSet, String name) throws SQLException {
        // JDBC getDouble returns 0 for SQL NULL, and with no wasNull check a NULL column reads as
        // 0.0.
        return resultSet.getDouble(name);
    }

    protected Double _read(JdbcContext context, ResultSet resultSet, int pos) throws SQLException {
        return resultSet.getDouble(pos);
    }

    protected Double _read(JdbcContext context, CallableStatement statement, int pos) throws SQLException {
        return statement.getDouble(pos);
    }

    public int getJdbcType() {
        return Types.DOUBLE;
    }

    public Class<Double> getJavaType() {
        return Double.class;
    }
}
