/*
 * Binds SQL NULL for any parameter and refuses every read by throwing FatalException.
 * JdbcValueAdaptorManager returns a new instance for null values.
 */
package welmevia.shared.jdbc.adaptor;

import welmevia.shared.jdbc.internal.JdbcContext;
import welmevia.shared.util.FatalException;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Used to set null value for parameters
 * Does not read
 */
public class NullValueAdaptor<T> extends JdbcValueAdaptor<T> {
    /**
     * Shared instance; the adaptor has no fields, so one instance serves every parameter.
     */
    public final static NullValueAdaptor INSTANCE = new NullValueAdaptor();

    @Override
    public int getJdbcType() {
        return Types.OTHER;
    }

    @Override
    public Class<T> getJavaType() {
        // No Java type exists for a value that is always null.
        return null;
    }


    @Override
    public void _prepareInput(JdbcContext context, PreparedStatement statement, int pos, Object value) throws SQLException {
        // setObject with null leaves the SQL type to the driver, since none is given.
        statement.setObject(pos, null);
    }

    @Override
    public T _read(JdbcContext context, ResultSet resultSet, String name) throws SQLException {
        throw new FatalException("NullValueAdaptor cannot return value");
    }

    @Override
    public T _read(JdbcContext context, ResultSet resultSet, int pos) throws SQLException {
        throw new FatalException("NullValueAdaptor cannot return value");
    }

    @Override
    protected T _read(JdbcContext context, CallableStatement statement, int pos) throws SQLException {
        throw new FatalException("NullValueAdaptor cannot return value");
    }


}
