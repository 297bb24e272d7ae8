/*
 * Binds and reads a nullable Long in a BIGINT column, keeping SQL NULL distinct from zero in both
 * directions.
 */
package welmevia.shared.jdbc.adaptor;

import welmevia.shared.jdbc.internal.JdbcContext;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class LongObjectAdaptor extends JdbcValueAdaptor<Long> {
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
        // A null Long is bound as SQL NULL typed as BIGINT, not as an untyped null.
        if (l == null)
            statement.setNull(pos, Types.BIGINT);
        else
            statement.setLong(pos, l);
    }

    @Override
    protected Long _read(JdbcContext context, ResultSet resultSet, String name) throws SQLException {
        Long l = resultSet.getLong(name);
        // getLong returns 0 for SQL NULL, so wasNull must be checked right after it to tell NULL
        // from a stored 0.
        if (resultSet.wasNull())
            return null;
        return l;
    }

    @Override
    protected Long _read(JdbcContext context, ResultSet resultSet, int pos) throws SQLException {
        Long l = resultSet.getLong(pos);
        if (resultSet.wasNull())
            return null;
        return l;
    }

    @Override
    protected Long _read(JdbcContext context, CallableStatement statement, int pos) throws SQLException {
        Long l = statement.getLong(pos);
        if (statement.wasNull())
            return null;
        return l;
    }
}
