/*
 * Passes values straight through to the driver's setObject and getObject, so the Java type mapping
 * and NULL handling are the driver's.
 */
package welmevia.shared.jdbc.adaptor;

import welmevia.shared.jdbc.internal.JdbcContext;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class ObjectValueAdaptor extends JdbcValueAdaptor<Object> {
    public static final JdbcValueAdaptor<Object> INSTANCE = new ObjectValueAdaptor();

    @Override
    public int getJdbcType() {
        return Types.OTHER;
    }

    @Override
    public Class<Object> getJavaType() {
        // Every non-null value is an instance of Object, so transformValue never transforms a
        // value before binding it.
        return Object.class;
    }

    @Override
    public void _prepareInput(JdbcContext context, PreparedStatement statement, int pos, Object value) throws SQLException {
        statement.setObject(pos, value);
    }

    @Override
    public Object _read(JdbcContext context, ResultSet resultSet, String name) throws SQLException {
        // A SQL NULL comes back as null, since getObject returns null for NULL.
        return resultSet.getObject(name);
    }

    @Override
    public Object _read(JdbcContext context, ResultSet resultSet, int pos) throws SQLException {
        return resultSet.getObject(pos);
    }

    @Override
    protected Object _read(JdbcContext context, CallableStatement statement, int pos) throws SQLException {
        return statement.getObject(pos);
    }


}
