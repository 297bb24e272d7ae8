package welmevia.shared.jdbc.orm.select;

import welmevia.shared.jdbc.adaptor.JdbcValueAdaptor;
import welmevia.shared.jdbc.exception.JdbcException;
import welmevia.shared.jdbc.internal.JdbcContext;
import welmevia.shared.jdbc.internal.JdbcResultSet;
import welmevia.shared.jdbc.internal.JdbcStatement;
import welmevia.shared.jdbc.orm.DbColumnDef;
import welmevia.shared.jdbc.orm.DbColumnMapping;
import welmevia.shared.jdbc.orm.DbTableMapping;
import welmevia.shared.reflect.ReflectUtil;

import java.util.Map;

/**
 * This class allows the access to a database resultset with mapped java
 * objects. Call {@link #close()} when done to release the underlying
 * statement and result set.
 *
 */
public class DbResultSet {

    // =========================================================================
    // Members
    // =========================================================================
    private final ImmutableDbResultItemSet resultItemSet;
    /**
     * Looked up by column definition, alias or arbitrary key before the result set is read.
     * readValue uses it without a null check, so it must not be null.
     */
    private final Map<Object, Object> additionalResultValues;
    private final JdbcStatement statement;
    private final JdbcResultSet resultSet;
    
    // =========================================================================
    // Constructor(s)
    // =========================================================================
    /**
     * Creates a new instance.
     *
     * @param resultItemSet
     * @param additionalResultValues Values that take precedence over the result columns, looked up by column, alias
     * or key.
     * @param statement
     * @param resultSet
     */
    public DbResultSet(ImmutableDbResultItemSet resultItemSet,
            Map<Object, Object> additionalResultValues,
            JdbcStatement statement,
            JdbcResultSet resultSet) {
        this.resultItemSet = resultItemSet;
        this.additionalResultValues = additionalResultValues;
        this.statement = statement;
        this.resultSet = resultSet;
    }

    // =========================================================================
    // Public Methods
    // =========================================================================
    /**
     * Returns the underlying JdbcResultSet instance.
     *
     * @return An instance but never null.
     */
    public JdbcResultSet getJdbcResultSet() {
        return resultSet;
    }

    /**
     * Checks for a column in the resultset.
     *
     * @param column
     * @return
     */
    public boolean hasColumn(DbColumnDef column) {
        return resultItemSet.hasColumn(column);
    }

    /**
     * Returns the context used to access the database.
     *
     * @return
     */
    public JdbcContext getContext() {
        return resultSet.getContext();
    }

    /**
     * Maps all columns in a table to the properties of the given instance.
     *
     * @param instance
     * @param table
     * @throws JdbcException
     */
    public void mapColumns(Object instance, DbTableMapping table) throws JdbcException {
        mapColumns(instance, table.getColumns());
    }

    /**
     * Maps all columns in a table to the properties of the given instance.
     *
     * @param instance
     * @param mappings
     * @throws JdbcException
     */
    public void mapColumns(Object instance, Iterable<DbColumnMapping> mappings) throws JdbcException {
        for (DbColumnMapping column : mappings) {
            if (column.hasSetter()) {
                // Only mappings with a setter are read. Columns without one are not touched in the
                // result set.
                Object value = readValue(column, column.getAdaptor(resultSet.getContext()));
                column.setProperty(instance, value);
            }
        }
    }
    
    /**
     * Alternative method to read data from the result-set using a column definition which also a {@link JdbcValueAdaptor}.
     * If an additional result value is set for columnDef, that value is returned, otherwise the value is read from
     * the result-set.
     * 
     * @param columnDef A column which contains a valid adaptor.
     * @return The object matching the type directly, without duplicated meta-data.
     * @throws JdbcException Wrong position, wrong format or the data
     * cannot be converted to the given type.
     */
    public Object readValue(DbColumnMapping columnDef) throws JdbcException {
        return readValue(columnDef, columnDef.getAdaptor(resultSet.getContext()));
    }

    /**
     * Reads a single object from a column.
     *
     * @param columnDef The column to read from.
     * @param type The data conversion type all DB columnDefs needs.
     * @param <T>
     * @return The object matching the type directly, without duplicated
     * meta-data.
     * @throws JdbcException Wrong position, wrong format or the data cannot be
     * converted to the given type.
     */
    public <T> T readValue(DbColumnDef columnDef, Class<T> type) throws JdbcException {
        // A null entry counts as absent, so an override can never supply null. The value is then
        // read from the result set.
        Object overrideValue = additionalResultValues.get(columnDef);
        if (overrideValue != null) {
            // A stored override of another type makes Class.cast throw ClassCastException.
            return type.cast(overrideValue);
        }

        JdbcValueAdaptor<T> adaptor = resultSet.getContext().getAdaptorManager().requireAdaptor(type);
        // Throws JdbcResultNotExistException when the column was not defined in the result item
        // set.
        int pos = resultItemSet.requirePosition(columnDef);
        return resultSet.readValue(pos, adaptor);
    }
    
    /**
     * Reads a single object from a result item.
     *
     * @param alias A result item id specified at a result item set.
     * @param type The data conversion type all DB columnDefs needs.
     * @param <T>
     * @return The object matching the type directly, without duplicated
     * meta-data.
     * @throws JdbcException Wrong position, wrong format or the data cannot be
     * converted to the given type.
     */
    public <T> T readValue(Object alias, Class<T> type) throws JdbcException {
        Object overrideValue = additionalResultValues.get(alias);
        if (overrideValue != null) {
            return type.cast(overrideValue);
        }

        JdbcValueAdaptor<T> adaptor = resultSet.getContext().getAdaptorManager().requireAdaptor(type);
        int pos = resultItemSet.requirePosition(alias);
        return resultSet.readValue(pos, adaptor);
    }

    /**
     * Reads a single object from a column.
     *
     * @param columnDef The column to read from.
     * @param adaptor
     * @param <T>
     * @return The object matching the type directly, without duplicated
     * meta-data.
     * @throws JdbcException Wrong position, wrong format or the data cannot be
     * converted to the given type.
     */
    public <T> T readValue(DbColumnDef columnDef, JdbcValueAdaptor<T> adaptor) throws JdbcException {

        Object overrideValue = additionalResultValues.get(columnDef);
        if (overrideValue != null) {
            // Unchecked cast: an override of the wrong type is not detected here. It fails only
            // where the caller uses the value.
            return (T)overrideValue;
        }

        int pos = resultItemSet.requirePosition(columnDef);
        return resultSet.readValue(pos, adaptor);
    }
    
    /**
     * Reads a single object from a result item.
     *
     * @param alias The alias to read from.
     * @param adaptor
     * @param <T>
     * @return The object matching the type directly, without duplicated
     * meta-data.
     * @throws JdbcException Wrong position, wrong format or the data cannot be
     * converted to the given type.
     */
    public <T> T readValue(Object alias, JdbcValueAdaptor<T> adaptor) throws JdbcException {

        Object overrideValue = additionalResultValues.get(alias);
        if (overrideValue != null) {
            return (T)overrideValue;
        }

        // Aliases are the ids of custom result items. A column definition can also be passed here,
        // since both share one position map.
        int pos = resultItemSet.requirePosition(alias);
        return resultSet.readValue(pos, adaptor);
    }
    
    /**
     * Returns an additional result value as non-null. This is an utility method to get an instance of a type while the
     * key for the additionalResultValues map is the type of the instance itself.
     * 
     * @param <T> The type of the instance to return.
     * @param type The class of T
     * @return The instance registered as result value.
     * @see #getInstance(java.lang.Object, java.lang.Class) 
     */
    public <T> T getInstance(Class<T> type) {
        // The Class object itself serves as the key in the additional values.
        return getInstance(type, type);
    }
    
    /**
     * Returns an additional result value as non-null. This method allows to use an alias as key to register
     * a result value -- this way it is simple to distinguish multiple instances of the same type.
     * 
     * @param <T> The type of the instance to return.
     * @param key The key to look up the instance
     * @param type The class of T
     * @return The instance registered as result value.
     * @see #getInstance(java.lang.Class) 
     */
    public <T> T getInstance(Object key, Class<T> type) {
        Object instance = additionalResultValues.get(key);
        if (instance == null) {
            // Any missing key throws NullPointerException naming the type, even when an alias key
            // was used.
            throw new NullPointerException("No Object registered for " + type.getName());
        }
        // A value whose class ReflectUtil.isSameType rejects throws IllegalArgumentException
        // rather than being cast.
        if (!ReflectUtil.isSameType(type, instance.getClass())) {
            throw new IllegalArgumentException("Object of type, \"" + instance.getClass() + "\", found for type \"" + type.getName() + "\"");
        }
        return ReflectUtil.castSafe(instance, type);
    }

    /**
     * Moves cursor to the next record in the database result. This method may
     * directly send a request to the database if the result must be fetched
     * using the fetch_size of the result set.
     *
     * @return True if a next item was found. If false, you can directly call
     * {@link #close()} to release all resources.
     * @throws JdbcException On unexpected or unsupported behaviour in the
     * communication between java and the database.
     */
    public boolean moveToNext() throws JdbcException {

        return resultSet.moveToNext();
        
    }

    /**
     * Checks if this result set is done. This method is only valid if
     * moveToNext() was called before. It is undefined if this method returns
     * true before, or false after close() is called.
     *
     * @return
     */
    public boolean isDone() {
        return resultSet.isDone();
    }

    /**
     * Returns the current row number. If moveToNext() was not called yet, this
     * method returns zero.
     *
     * @return
     */
    public int getRowNumber() {
        return resultSet.getRowNumber();
    }

    /**
     * Checks if this result set is closed.
     *
     * @return
     */
    public boolean isClosed() {
        // Reports closed only once both the result set and its statement are closed.
        return resultSet.isClosed() && statement.isClosed();
    }

    /**
     * Closes the iteration DbResultSet.
     */
    public void close() {
        // The result set is closed before the statement that produced it.
        resultSet.close();
        statement.close();
    }
}
