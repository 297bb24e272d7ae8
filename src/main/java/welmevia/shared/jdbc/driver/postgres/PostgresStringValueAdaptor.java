/*
 * Binds and reads Java strings as VARCHAR. On write, NUL characters are replaced with spaces; on
 * read, the column text is returned unchanged.
 */
package welmevia.shared.jdbc.driver.postgres;

import welmevia.shared.jdbc.adaptor.JdbcValueAdaptor;
import welmevia.shared.jdbc.internal.JdbcContext;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class PostgresStringValueAdaptor extends JdbcValueAdaptor<String> {

    /**
     * Null passes straight to setString. Otherwise each NUL becomes a space, so "a\0b" is stored
     * as "a b" and the length is kept.
     */
    @Override
    public void _prepareInput(JdbcContext context, PreparedStatement statement, int pos, Object value) throws SQLException {
        String str = (String) value;
        // Postgres text cannot hold NUL characters
        if (str != null) {
            str = str.replace('\0', ' ');
        }
        statement.setString(pos, str);
    }

    /**
     * Reads do no reverse mapping, so a space that replaced a NUL cannot be told apart from a real
     * space.
     */
    @Override
    public String _read(JdbcContext context, ResultSet resultSet, String name) throws SQLException {
        return resultSet.getString(name);
    }

    @Override
    public String _read(JdbcContext context, ResultSet resultSet, int pos) throws SQLException {
        return resultSet.getString(pos);
    }

    @Override
    protected String _read(JdbcContext context, CallableStatement statement, int pos) throws SQLException {
        return statement.getString(pos);
    }

    @Override
    public int getJdbcType() {
        return Types.VARCHAR;
    }

    @Override
    public Class<String> getJavaType() {
        return String.class;
    }

}
