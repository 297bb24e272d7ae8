/*
 * Binds and reads BigDecimal values, mapping SQL NULL to Java null in both directions.
 */
package welmevia.shared.jdbc.adaptor;

import welmevia.shared.jdbc.internal.JdbcContext;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class BigDecimalAdaptor extends JdbcValueAdaptor<BigDecimal> {

    protected void _prepareInput(JdbcContext context, PreparedStatement statement, int pos, Object value) throws SQLException {
        BigDecimal big = (BigDecimal) value;
        if (big == null) {
            // A null value binds as SQL NULL typed NUMERIC, while getJdbcType reports DECIMAL.
            statement.setNull(pos, Types.NUMERIC);
        }
        else {
            statement.setBigDecimal(pos, big);
        }
    }

    protected BigDecimal _read(JdbcContext context, ResultSet resultSet, String name) throws SQLException {
        BigDecimal dec = resultSet.getBigDecimal(name);
        // wasNull is checked right after the getter, as JDBC requires, so a NULL column always
        // yields null.
        if (resultSet.wasNull()) return null;
        return dec;
    }

    protected BigDecimal _read(JdbcContext context, ResultSet resultSet, int pos) throws SQLException {
        BigDecimal dec = resultSet.getBigDecimal(pos);
        if (resultSet.wasNull()) return null;
        return dec;
    }

    protected BigDecimal _read(JdbcContext context, CallableStatement statement, int pos) throws SQLException {
        BigDecimal dec = statement.getBigDecimal(pos);
        if (statement.wasNull()) return null;
        return dec;
    }

    /**
     * Reports DECIMAL; BaseFactory also registers this adaptor for the NUMERIC code.
     */
    public int getJdbcType() {
        return Types.DECIMAL;
    }

    public Class<BigDecimal> getJavaType() {
        return BigDecimal.class;
    }
}
