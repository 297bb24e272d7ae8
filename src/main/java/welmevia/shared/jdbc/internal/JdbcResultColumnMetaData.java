/*
 * Captures one result column's position, name, JDBC type, type name, precision and scale from
 * ResultSetMetaData. It resolves the value adaptor once, so every row's value for that column is
 * read through JdbcResultSet.readValue with the same adaptor.
 */
package welmevia.shared.jdbc.internal;

import welmevia.shared.jdbc.adaptor.JdbcValueAdaptor;
import welmevia.shared.jdbc.exception.JdbcException;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class JdbcResultColumnMetaData {

    /**
     * Column position, 1-based as JDBC numbers columns; read and toString use it.
     */
    private int pos;
    private String name;
    private int jdbcType;
    private String typeName;
    private int precision;
    private int scale;

    private JdbcValueAdaptor adaptor;

    public JdbcResultColumnMetaData(JdbcContext context, ResultSetMetaData rsmd, int pos) throws SQLException {

        this.pos = pos;
        this.jdbcType = rsmd.getColumnType(pos);
        this.typeName = rsmd.getColumnTypeName(pos);
        this.precision = rsmd.getPrecision(pos);
        this.scale = rsmd.getScale(pos);
        this.name = rsmd.getColumnName(pos);
        // Resolved once here from the database type name plus the JDBC type code, so reading rows
        // needs no per-value lookup.
        this.adaptor = context.getAdaptorManager().requireAdaptor(rsmd.getColumnTypeName(pos), jdbcType);

    }

    /**
     * Delegates to the result set, which first moves the cursor onto a row if none has been
     * reached yet.
     */
    public Object read(JdbcResultSet results) throws JdbcException {
        return results.readValue(pos, adaptor);
    }

    public int getPos() {
        return pos;
    }

    public String getName() {
        return name;
    }

    public int getJdbcType() {
        return jdbcType;
    }

    public String getTypeName() {
        return typeName;
    }

    public int getPrecision() {
        return precision;
    }

    public int getScale() {
        return scale;
    }

    public JdbcValueAdaptor getAdaptor() {
        return adaptor;
    }

    @Override
    public String toString() {
        // Position and name, for example column 2 named email prints as 2:email.
        return String.format("%d:%s", pos, name);
    }
}
