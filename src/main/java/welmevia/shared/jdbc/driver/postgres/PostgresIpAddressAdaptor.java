/*
 * Binds IpAddress values as PostgreSQL network-address parameters and reads them back from their
 * text form. On write, the address string is wrapped in a PGcidr object. On read, the column's
 * string value is passed to the IpAddress constructor.
 */
package welmevia.shared.jdbc.driver.postgres;

import welmevia.shared.jdbc.adaptor.JdbcValueAdaptor;
import welmevia.shared.jdbc.adaptor.JdbcValueAdaptorManager;
import welmevia.shared.jdbc.internal.JdbcContext;
import welmevia.shared.util.IpAddress;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class PostgresIpAddressAdaptor extends JdbcValueAdaptor<IpAddress> {

    static public void register(JdbcValueAdaptorManager adaptorSet) {
        adaptorSet.register(IpAddress.class, new PostgresIpAddressAdaptor());
    }

    /**
     * Casts without a null check, so the value must be a non-null IpAddress.
     */
    @Override
    protected void _prepareInput(JdbcContext context, PreparedStatement statement, int pos, Object value) throws SQLException {
        final IpAddress i = (IpAddress) value;
        final PGcidr inet = new PGcidr(i.getAddress());
        statement.setObject(pos, inet);
    }

    /**
     * Reads use the column's text, so whatever the server prints for the address is what IpAddress
     * receives, including null for a NULL column.
     */
    @Override
    protected IpAddress _read(JdbcContext context, ResultSet resultSet, String name) throws SQLException {
        return new IpAddress(resultSet.getString(name));
    }

    @Override
    protected IpAddress _read(JdbcContext context, ResultSet resultSet, int pos) throws SQLException {
        return new IpAddress(resultSet.getString(pos));
    }

    @Override
    protected IpAddress _read(JdbcContext context, CallableStatement statement, int pos) throws SQLException {
        return new IpAddress(statement.getString(pos));
    }

    @Override
    public int getJdbcType() {
        return Types.INTEGER;
    }

    @Override
    public Class<IpAddress> getJavaType() {
        return IpAddress.class;
    }
}
