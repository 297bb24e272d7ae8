/*
 * Maps PostgreSQL money columns to Double. Writes wrap a Float or Double in the driver's PGmoney.
 * Reads take the column's text, strip dollar signs and comma separators, and parse what is left.
 * It is registered by the database type name money rather than by Java class.
 */
package welmevia.shared.jdbc.driver.postgres;

import welmevia.shared.jdbc.adaptor.JdbcValueAdaptor;
import welmevia.shared.jdbc.adaptor.JdbcValueAdaptorManager;
import welmevia.shared.jdbc.internal.JdbcContext;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.postgresql.util.PGmoney;

public class PostgresMoneyToDoubleAdaptor extends JdbcValueAdaptor<Double> {

    static public void register(JdbcValueAdaptorManager adaptorSet) {
        adaptorSet.registerForDbType("money", new PostgresMoneyToDoubleAdaptor());
    }

    @Override
    protected void _prepareInput(JdbcContext context, PreparedStatement statement, int pos, Object input) throws SQLException {
        // Null binds as SQL NULL, and a Float is widened to double for PGmoney. Any other type is
        // rejected with IllegalArgumentException rather than SQLException.
        if (input == null) {
            statement.setObject(pos, null);
            return;
        }
        PGmoney money;

        if (input instanceof Float) {
            money = new PGmoney(((Float) input).floatValue());
        }
        else if (input instanceof Double) {
            money = new PGmoney(((Double) input).doubleValue());
        }
        else {
            throw new IllegalArgumentException("Incorrect type for value \"" + input + "\"");
        }
        statement.setObject(pos, money);
    }

    /**
     * For example, "$1,234.56" becomes "1234.56" and parses to 1234.56. Any other currency symbol
     * or stray character left in the text makes parseDouble throw NumberFormatException.
     */
    private Double convert(String input) {
        if (input == null) {
            return null;
        }
        input = input.replace("$", "");
        input = input.replace(",", "");
        return Double.parseDouble(input);
    }

    /**
     * All three reads go through convert, so a NULL column stays null.
     */
    @Override
    protected Double _read(JdbcContext context, ResultSet resultSet, String name) throws SQLException {
        final String obj = resultSet.getString(name);
        return convert(obj);
    }

    @Override
    protected Double _read(JdbcContext context, ResultSet resultSet, int pos) throws SQLException {
        final String obj = resultSet.getString(pos);
        return convert(obj);
    }

    @Override
    protected Double _read(JdbcContext context, CallableStatement statement, int pos) throws SQLException {
        final String obj = statement.getString(pos);
        return convert(obj);
    }

    @Override
    public int getJdbcType() {
        return Types.DOUBLE;
    }

    @Override
    public Class<Double> getJavaType() {
        return Double.class;
    }
}
