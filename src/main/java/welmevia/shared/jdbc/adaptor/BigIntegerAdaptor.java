/*
 * Binds and reads BigInteger values by way of BigDecimal, since JDBC has no BigInteger getter or
 * setter. SQL NULL maps to Java null in both directions.
 */
package welmevia.shared.jdbc.adaptor;

import welmevia.shared.jdbc.internal.JdbcContext;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class BigIntegerAdaptor extends JdbcValueAdaptor<BigInteger> {
    protected void _prepareInput(JdbcContext context, PreparedStatement statement, int pos, Object value) throws SQLException {
        BigInteger big = (BigInteger) value;
        if (big == null) {
            // Null binds as SQL NULL typed BIGINT, matching getJdbcType.
            statement.setNull(pos, Types.BIGINT);
        }
        else {
            // Wrapping in BigDecimal keeps full precision, including values beyond the long range.
            statement.setBigDecimal(pos, new BigDecimal(big));
        }
    }

    protected BigInteger _read(JdbcContext context, ResultSet resultSet, String name) throws SQLException {
        BigDecimal dec = resultSet.getBigDecimal(name);
        if (resultSet.wasNull()) return null;
        // toBigInteger drops any fraction toward zero: 12.75 reads as 12 and -12.75 as -12.
        return dec.toBigInteger();
    }

    protected BigInteger _read(JdbcContext context, ResultSet resultSet, int pos) throws SQLException {
        BigDecimal dec = resultSet.getBigDecimal(pos);
        if (resultSet.wasNull()) return null;
        return dec.toBigInteger();
    }

    protected BigInteger _read(JdbcContext context, CallableStatement statement, int pos) throws SQLException {
        BigDecimal dec = statement.getBigDecimal(pos);
        if (statement.wasNull()) return null;
        return dec.toBigInteger();
    }

    public int getJdbcType() {
        return Types.BIGINT;
    }

    public Class<BigInteger> getJavaType() {
        return BigInteger.class;
    }
}
