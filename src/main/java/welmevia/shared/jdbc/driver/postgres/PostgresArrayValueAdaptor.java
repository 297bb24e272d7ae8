/*
 * Maps Java arrays of int, long, boolean, Date and String to PostgreSQL array columns and back. On
 * write, the array is wrapped in the nested PGArray. PGArray is a PGobject whose type name is
 * fixed once from the component type in the constructor, and whose text value is a brace-delimited
 * literal built from the elements. On read, the driver's java.sql.Array is unwrapped with getArray
 * and cast to the configured array class through ReflectUtil. The static register method installs
 * one adaptor per supported array class and one keyed by the ARRAY JDBC type.
 */
package welmevia.shared.jdbc.driver.postgres;

import welmevia.shared.jdbc.adaptor.JdbcValueAdaptor;
import welmevia.shared.jdbc.adaptor.JdbcValueAdaptorManager;
import welmevia.shared.jdbc.internal.JdbcContext;
import welmevia.shared.reflect.CastException;
import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.util.FatalException;
import welmevia.shared.util.Separator;

import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;

import org.postgresql.util.PGobject;

public class PostgresArrayValueAdaptor<T> extends JdbcValueAdaptor<T> {

    private final Class<T> type;
    private final String pgTypeName;

    /**
     * Registers five adaptors keyed by Java array class, then keys the ARRAY JDBC type code to an
     * int[] adaptor.
     */
    static public void register(JdbcValueAdaptorManager adaptorSet) {
        register(adaptorSet, int[].class);
        register(adaptorSet, long[].class);
        register(adaptorSet, boolean[].class);
        register(adaptorSet, Date[].class);
        register(adaptorSet, String[].class);
        
        adaptorSet.register(Types.ARRAY, new PostgresArrayValueAdaptor(int[].class));
    }

    static private <T> void register(JdbcValueAdaptorManager adaptorSet, Class<T> type) {
        adaptorSet.register(type, new PostgresArrayValueAdaptor(type));
    }

    /**
     * Rejects non-array classes up front. The Postgres type name is resolved here, so an
     * unsupported component type fails at construction rather than at the first write. For
     * example, long[].class has component long and gets the type name _int8.
     */
    public PostgresArrayValueAdaptor(Class<T> type) {
        if (!type.isArray()) {
            throw new IllegalArgumentException(
                    "Must be an array, not " + type.getSimpleName());
        }
        this.type = type;
        this.pgTypeName = getPgType(type.getComponentType());
    }

    /**
     * Checks primitive and boxed forms alike, and the leading underscore is PostgreSQL's naming
     * for array types. Because isAssignableFrom is used, subclasses of java.util.Date such as
     * java.sql.Timestamp also map to _timestamptz. Any other class throws
     * IllegalArgumentException.
     */
    private String getPgType(Class type) {
        if (int.class.isAssignableFrom(type) || Integer.class.isAssignableFrom(type)) {
            return "_int4";
        }
        if (long.class.isAssignableFrom(type) || Long.class.isAssignableFrom(type)) {
            return "_int8";
        }
        if (boolean.class.isAssignableFrom(type) || Boolean.class.isAssignableFrom(type)) {
            return "_bool";
        }
        if (String.class.isAssignableFrom(type)) {
            return "_varchar";
        }
        if (Date.class.isAssignableFrom(type)) {
            return "_timestamptz";
        }
        throw new IllegalArgumentException("Unknown array type " + type.getSimpleName());
    }

    /**
     * Produces the array literal text without a statement. It only checks that the input is some
     * array, so an Integer[] given to an int[] adaptor still serialises. An SQLException from
     * PGArray construction is rethrown unchecked, keeping only its message.
     */
    @Override
    public String _toLiteral(Object input) {
        if (!input.getClass().isArray()) {
            throw new IllegalArgumentException(
                    "Not correct type, expected " + type.getSimpleName() + ", got " + input.getClass().getSimpleName());
        }
        try {
            final PGArray pgArray = new PGArray(input, pgTypeName);
            return pgArray.getValue();
        } catch (SQLException ex) {
            throw new IllegalArgumentException(ex.getMessage());
        }
    }

    /**
     * Null binds as SQL NULL. Otherwise the array is wrapped in PGArray, so the driver sends its
     * literal text tagged with pgTypeName.
     */
    @Override
    protected void _prepareInput(JdbcContext context, PreparedStatement statement, int pos, Object input)
            throws SQLException {
        if (input == null) {
            statement.setObject(pos, null);
            return;
        }
        if (!input.getClass().isArray()) {
            throw new SQLException(
                    "Not correct type, expected " + type.getSimpleName() + ", got " + input.getClass().getSimpleName());
        }
        statement.setObject(pos, new PGArray(input, pgTypeName));
    }

    /**
     * The three read overloads differ only in where the Array comes from, and all of them finish
     * in convert.
     */
    @Override
    protected T _read(JdbcContext context, ResultSet resultSet, String name) throws SQLException {
        final Array arr = resultSet.getArray(name);
        return convert(arr);
    }

    @Override
    protected T _read(JdbcContext context, ResultSet resultSet, int pos) throws SQLException {
        final Array arr = resultSet.getArray(pos);
        return convert(arr);
    }

    @Override
    protected T _read(JdbcContext context, CallableStatement statement, int pos) throws SQLException {
        final Array arr = statement.getArray(pos);
        return convert(arr);
    }

    @Override
    public int getJdbcType() {
        return Types.ARRAY;
    }

    @Override
    public Class<T> getJavaType() {
        return type;
    }

    /**
     * A null SQL array yields null. Otherwise the driver's Java array is cast to the target class
     * by ReflectUtil. A failed cast becomes an unchecked FatalException that names both component
     * types.
     */
    final private T convert(Array sqlArray) throws SQLException {
        if (sqlArray == null) {
            return null;
        }
        final Object jArray = sqlArray.getArray();
        try {
            return ReflectUtil.cast(jArray, type);
        } catch (CastException e) {
            throw new FatalException(String.format("Cannot convert %s[] to %s[] ",
                    jArray.getClass().getComponentType(), type.getComponentType()));
        }
    }

    /**
     * PGobject subclass that holds a Java array and renders it as a Postgres array literal. It is
     * write-only, because setValue always throws.
     */
    static public class PGArray extends PGobject {

        private Object values;

        /**
         * The type name is set first because the driver uses it to tag the parameter's type.
         */
        public PGArray(Object values, String pgTypeName) throws SQLException {
            setType(pgTypeName);
            this.values = values;
        }

        @Override
        public void setValue(String input) throws SQLException {
            throw new SQLException("Not Implemented setValue to Array");
        }

        /**
         * Reads elements by reflection so that primitive and object arrays both work. Each element
         * is turned into text with String.valueOf, has its backslashes and double quotes
         * backslash-escaped, and is wrapped in double quotes; for example, a"b becomes "a\"b". A
         * null element becomes the quoted text null.
         */
        @Override
        public String getValue() {
            if (values == null) {
                return null;
            }
            final StringBuilder builder = new StringBuilder("{");
            final Separator separator = new Separator(",");
            final int len = java.lang.reflect.Array.getLength(values);
            for (int i = 0; i < len; ++i) {
                final Object value = java.lang.reflect.Array.get(values, i);
                // backslashes and quotes must be escaped inside a quoted array element
                final String escaped = String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
                builder.append(separator.getNext()).append("\"").append(escaped).append("\"");
            }
            builder.append("}");
            return builder.toString();
        }

        /**
         * Includes the literal so that logged parameters show the array contents.
         */
        @Override
        public String toString() {
            return getClass().getSimpleName() + "(" + getValue() + ")";
        }
    }
}
