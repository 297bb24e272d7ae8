/*
 * Binds and reads a Long in a BIGINT column with no wasNull check, so a SQL NULL reads back as 0,
 * the value getLong returns for NULL.
 */
package welmevia.shared.jdbc.adaptor;

import welmevia.shared.jdbc.internal.JdbcContext;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class LongValueAdaptor extends JdbcValueAdaptor<Long> {

    @Override
    public int getJdbcType() {
        return Types.BIGINT;
    }

    @Override
    public Class<Long> getJavaType() {
        return Long.class;
    }

    @Override
    protected void _prepareInput(JdbcContext context, PreparedStatement statement, int pos, Object value) throws SQLException {
        Long l = (Long) value;
        // Unboxing a null here throws NullPointerException, which prepareInput wraps in a
        // JdbcException.
        statement.setLong(pos, l);
    }

    @Override
    protected Long _read(JdbcContext context, ResultSet resultSet, String name) throws SQLException {
        // JDBC getLong returns a primitive, so boxing here yields 0L for a NULL column.
        Long l = resultSet.getLong(name);
        if (l == null)
            return 0L;
        return l;
    }

    @Override
    protected Long _read(JdbcContext context, ResultSet resultSet, int pos) throws SQLException {
        Long l = resultSet.getLong(pos);
        if (l == null)
            return 0L;
        return l;
    }

    @Override
    protected Long _read(JdbcContext context, CallableStatement statement, int pos) throws SQLException {
        Long l = statement.getLong(pos);
        if (l == null)
            return 0L;
        return l;
    }

}
