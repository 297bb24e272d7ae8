package welmevia.shared.jdbc.adaptor;

import welmevia.shared.jdbc.exception.JdbcException;
import welmevia.shared.jdbc.internal.JdbcContext;
import welmevia.shared.transform.TransformException;
import welmevia.shared.util.NullUtil;

import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Handles Database Conversion From Class to Database value
 *
 * @param <T> Class this Adaptor will convert
 */
public abstract class JdbcValueAdaptor<T> implements Serializable {

    public abstract int getJdbcType();

    public abstract Class<T> getJavaType();

    /**
     * Bind Input value to param pos of preparedStatement
     *
     * @throws JdbcException
     */
    public void prepareInput(JdbcContext context, PreparedStatement statement, int pos, Object value)
            throws JdbcException {
        try {
            // Values NullUtil treats as null are bound here and never reach transformValue or
            // _prepareInput through this method.
            if (NullUtil.isNull(value)) {
                statement.setObject(pos, null);
            }
            else {
                // The transformed value replaces the original, so a failure in _prepareInput
                // reports the transformed value, while a failure in the transform reports the
                // value as passed in.
                value = transformValue(context, value);
                _prepareInput(context, statement, pos, value);
            }
        }
        catch (SQLException ex) {
            // SQL errors go through the context's translator so it picks the exception type; the
            // message carries the position and value.
            throw context.getTranslator().translate(ex, String.format("Error Preparing Input pos:%d, value:\"%s\"", pos, value));
        }
        catch (ClassCastException ex) {
            // The subclass cast the value to a type it is not, even after transformValue.
            throw new JdbcException(ex, "Error Preparing Input pos:%d, value:\"%s\", wrong type", pos, value);
        }
        catch (Exception ex) {
            throw new JdbcException(ex, "Error Preparing Input pos:%s, value:\"%s\", %s", pos, value, ex.getMessage());
        }
    }

    /** Transform value to this Adaptor's Java type if necessary */
    public Object transformValue(JdbcContext context, Object value) throws TransformException {
        // Instances of the adaptor's Java type pass through unchanged; anything else goes to the
        // transform locator, which may throw TransformException.
        if (!getJavaType().isInstance(value))
            value = context.getTransformLocator().transformTo(value, getJavaType());
        return value;
    }

    /** Bind Input value to param pos of preparedStatement */
    protected abstract void _prepareInput(JdbcContext context, PreparedStatement statement, int pos, Object value)
            throws SQLException, JdbcException;

    /**
     * Null becomes the unquoted SQL keyword NULL; non-null values are formatted by _toLiteral.
     */
    public String toLiteral(Object value) {
        if (value == null)
            return "NULL";
        return _toLiteral(value);
    }

    /** Convert value to Literal reference of value */
    protected String _toLiteral(Object value) {
        // Default quoting uses the value's toString, e.g. 42 gives '42', with each quote doubled;
        // subclasses override for other literal forms.
        return String.format("'%s'", value.toString().replace("'", "''"));
    }

    /**
     * Read value from ResultSet column
     *
     * @throws JdbcException
     */
    public T read(JdbcContext context, ResultSet resultSet, String name) throws JdbcException {
        try {
            return _read(context, resultSet, name);
        }
        catch (SQLException ex) {
            throw context.getTranslator().translate(ex, String.format("Error Reading ResultSet Column(%s)", name));
        }
        catch (ClassCastException ex) {
            throw new JdbcException(ex, "Error Reading ResultSet Column(%s), wrong type", name);
        }
        catch (Exception ex) {
            throw new JdbcException(ex, "Error Reading ResultSet Column(%s), %s", name, ex.getMessage());
        }
    }

    /**
     * Read value from ResultSet column pos (starts from 1)
     *
     * @throws JdbcException
     */
    public T read(JdbcContext context, ResultSet resultSet, int pos) throws JdbcException {
        try {
            return _read(context, resultSet, pos);
        }
        catch (SQLException ex) {
            // Column details are looked up only on this failure path.
            throw context.getTranslator().translate(ex, String.format("Error Reading ResultSet " + getColumnInfo(resultSet, pos)));
        }
        catch (ClassCastException ex) {
            throw new JdbcException(ex, "Error Reading ResultSet %s, wrong type", getColumnInfo(resultSet, pos));
        }
        catch (Exception ex) {
            throw new JdbcException(ex, "Error Reading ResultSet %s, %s", getColumnInfo(resultSet, pos), ex.getMessage());
        }
    }

    /**
     * Read value from CallableStatement column pos (starts from 1)
     *
     * @throws JdbcException
     */
    public T read(JdbcContext context, CallableStatement statement, int pos) throws JdbcException {
        // Only SQL and cast errors are wrapped here; any other exception from _read propagates as
        // thrown.
        try {
            return _read(context, statement, pos);
        }
        catch (SQLException ex) {
            throw context.getTranslator().translate(ex, String.format("Error Reading Callable pos:%d", pos));
        }
        catch (ClassCastException ex) {
            throw new JdbcException(ex, "Error Reading Callable pos:%d, wrong type", pos);
        }
    }

    /**
     * Builds e.g. "Column(3:amount <NUMERIC>)" for error messages; any metadata failure falls back
     * to "Column(3)", so reporting an error never raises a second one.
     */
    private String getColumnInfo(ResultSet resultSet, int pos) {
        try {
            ResultSetMetaData meta = resultSet.getMetaData();
            return String.format("Column(%s:%s <%s>)", pos, meta.getColumnName(pos), meta.getColumnTypeName(pos));
        }
        catch (Exception ex) {
            return "Column(" + pos + ")";
        }
    }

    /** Read value from ResultSet column */
    protected abstract T _read(JdbcContext context, ResultSet resultSet, String name) throws SQLException, JdbcException;

    /** Read value from ResultSet column pos (starts from 1) */
    protected abstract T _read(JdbcContext context, ResultSet resultSet, int pos) throws SQLException, JdbcException;


    /** Read value from CallableStatement column pos (starts from 1) */
    protected abstract T _read(JdbcContext context, CallableStatement statement, int pos) throws SQLException, JdbcException;

    @Override
    public String toString() {
        // E.g. an adaptor for Long gives "LongValueAdaptor".
        return String.format("%sValueAdaptor", getJavaType().getSimpleName());
    }

}
