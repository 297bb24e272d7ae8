/*
 * Binds and reads DATE columns as java.util.Date, and renders values as SQL TIMESTAMP literals.
 */
package welmevia.shared.jdbc.adaptor;

import welmevia.shared.jdbc.internal.JdbcContext;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateValueAdaptor extends JdbcValueAdaptor<Date> {
    /**
     * The pattern has no zone or milliseconds, and a space in place of ISO 8601's 'T', as SQL's
     * TIMESTAMP literal wants. The formatter uses the JVM default time zone.
     */
    private static final String ISO8601 = "yyyy-MM-dd HH:mm:ss";

    protected String _toLiteral(Object value) {
        // A new formatter on each call, since SimpleDateFormat keeps mutable state and can't be
        // shared across threads.
        SimpleDateFormat formatter = new SimpleDateFormat(ISO8601);
        // The value must be a non-null Date; the result has the shape TIMESTAMP 'yyyy-MM-dd
        // HH:mm:ss', time of day included.
        return String.format("TIMESTAMP '%s'", formatter.format((Date)value));
    }

    protected void _prepareInput(JdbcContext context, PreparedStatement statement, int pos, Object value) throws SQLException {
        Date javaDate = (Date)value;
        // Converts through epoch milliseconds; a null value throws NullPointerException on
        // getTime.
        java.sql.Date date = new java.sql.Date(javaDate.getTime());
        statement.setDate(pos, date);
    }

    protected Date _read(JdbcContext context, ResultSet resultSet, String name) throws SQLException {
        // Returns the driver's java.sql.Date, a subclass of java.util.Date; JDBC returns null for
        // a NULL column, so no wasNull check is needed.
        return resultSet.getDate(name);
    }

    protected Date _read(JdbcContext context, ResultSet resultSet, int pos) throws SQLException {
        return resultSet.getDate(pos);
    }

    protected Date _read(JdbcContext context, CallableStatement statement, int pos) throws SQLException {
        return statement.getDate(pos);
    }

    public int getJdbcType() {
        return Types.DATE;
    }

    public Class<Date> getJavaType() {
        return Date.class;
    }
}
