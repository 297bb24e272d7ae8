/*
 * Float counterpart of the money adaptor. Every operation delegates to a private
 * PostgresMoneyToDoubleAdaptor and converts between Float and Double at the edge. Writes widen the
 * Float, and reads narrow the Double while keeping null as null. The JDBC type is taken from the
 * delegate.
 */
package welmevia.shared.jdbc.driver.postgres;

import welmevia.shared.jdbc.adaptor.JdbcValueAdaptor;
import welmevia.shared.jdbc.adaptor.JdbcValueAdaptorManager;
import welmevia.shared.jdbc.exception.JdbcException;
import welmevia.shared.jdbc.internal.JdbcContext;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class PostgresMoneyToFloatAdaptor extends JdbcValueAdaptor<Float> {

    static public void register(JdbcValueAdaptorManager adaptorSet) {
    }

    /**
     * The delegate owns the PGmoney binding and the text parsing.
     */
    private PostgresMoneyToDoubleAdaptor adaptor = new PostgresMoneyToDoubleAdaptor();

    public PostgresMoneyToFloatAdaptor() {
    }

    /**
     * Casts and unboxes without a null check, so a null value throws NullPointerException at new
     * Double. It calls the delegate's public prepareInput rather than its protected hook.
     */
    @Override
    public void _prepareInput(JdbcContext context, PreparedStatement statement, int pos, Object value) throws JdbcException {
        final Float f = (Float) value;
        final Double d = new Double(f);
        adaptor.prepareInput(context, statement, pos, d);
    }

    /**
     * Narrowing to float can lose cents on large amounts; for example, 1234567.89 reads back as
     * 1234567.875.
     */
    @Override
    protected Float _read(JdbcContext context, ResultSet resultSet, String name) throws SQLException, JdbcException {
        final Double d = adaptor.read(context, resultSet, name);
        return d == null ? null : d.floatValue();
    }

    @Override
    protected Float _read(JdbcContext context, ResultSet resultSet, int pos) throws SQLException, JdbcException {
        final Double d = adaptor.read(context, resultSet, pos);
        return d == null ? null : d.floatValue();
    }

    @Override
    protected Float _read(JdbcContext context, CallableStatement statement, int pos) throws SQLException, JdbcException {
        final Double d = adaptor.read(context, statement, pos);
        return d == null ? null : d.floatValue();
    }

    @Override
    public int getJdbcType() {
        return adaptor.getJdbcType();
    }

    @Override
    public Class<Float> getJavaType() {
        return Float.class;
    }

}
