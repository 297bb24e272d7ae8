/*
 * Stores java.util.Date values in TIMESTAMP columns. On write it copies the epoch-millisecond
 * value into a java.sql.Timestamp, and on read it copies it back into a plain java.util.Date.
 */
package welmevia.shared.jdbc.adaptor;

import welmevia.shared.jdbc.internal.JdbcContext;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

public class TimestampValueAdaptor
        extends JdbcValueAdaptor<java.util.Date> {

    public static final JdbcValueAdaptor<java.util.Date> INSTANCE = new TimestampValueAdaptor();

    @Override
    protected void _prepareInput(JdbcContext context, PreparedStatement statement, int pos, Object value)
            throws SQLException {
        java.util.Date javaDate = (java.util.Date) value;
        // Only getTime() milliseconds carry over; for example, a Date at 1500 ms becomes a
        // Timestamp at 1500 ms with 500,000,000 nanos.
        Timestamp date = new Timestamp(javaDate.getTime());
        statement.setTimestamp(pos, date);
    }

    @Override
    protected java.util.Date _read(JdbcContext context, ResultSet resultSet, String name)
            throws SQLException {
        Timestamp ts = resultSet.getTimestamp(name);
        return convert(ts);
    }

    @Override
    protected java.util.Date _read(JdbcContext context, ResultSet resultSet, int pos)
            throws SQLException {
        Timestamp ts = resultSet.getTimestamp(pos);
        return convert(ts);
    }

    @Override
    protected java.util.Date _read(JdbcContext context, CallableStatement statement, int pos)
            throws SQLException {
        Timestamp ts = statement.getTimestamp(pos);
        return convert(ts);
    }

    private java.util.Date convert(Timestamp timestamp) {
        // SQL NULL comes back from getTimestamp as null and stays null.
        if (timestamp == null) return null;
        // Copying into a new java.util.Date returns a plain Date rather than the Timestamp
        // subclass; nanos below one millisecond are dropped, so a Timestamp at 1500.1 ms reads
        // back as 1500 ms.
        return new java.util.Date(timestamp.getTime());
    }

    @Override
    public int getJdbcType() {
        return Types.TIMESTAMP;
    }

    @Override
    public Class<java.util.Date> getJavaType() {
        return java.util.Date.class;
    }
}
