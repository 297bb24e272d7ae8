/*
 * Bridges table and column mappings to the JDBC layer in three ways: it chooses a value adaptor
 * for a column and value, translates JDBC exceptions into DAO exceptions, and reads key and
 * generated values off mapped instances. Adaptor choice prefers the column mapping's own adaptor,
 * wrapped in a type transform when the value does not fit; otherwise it asks the context's adaptor
 * manager, going by the value. Every rethrow method throws on all paths, and the DaoFatalException
 * return type lets callers write throw rethrowX(ex), as rethrowSelect does itself.
 */
package welmevia.shared.jdbc.orm;

import welmevia.shared.dao.DaoDuplicateValueException;
import welmevia.shared.dao.DaoFatalException;
import welmevia.shared.dao.DaoIOException;
import welmevia.shared.dao.DaoObjectNotFoundException;
import welmevia.shared.dao.DaoReferenceException;
import welmevia.shared.dao.DaoRequiredValueException;
import welmevia.shared.dao.DaoTransientException;
import welmevia.shared.dao.DaoValueException;
import welmevia.shared.dao.DaoVersionException;
import welmevia.shared.jdbc.adaptor.JdbcValueAdaptor;
import welmevia.shared.jdbc.adaptor.TransformJdbcValueAdaptor;
import welmevia.shared.jdbc.exception.JdbcDuplicateValueException;
import welmevia.shared.jdbc.exception.JdbcException;
import welmevia.shared.jdbc.exception.JdbcIOException;
import welmevia.shared.jdbc.exception.JdbcReferenceException;
import welmevia.shared.jdbc.exception.JdbcRequiredValueException;
import welmevia.shared.jdbc.exception.JdbcStaleDataException;
import welmevia.shared.jdbc.exception.JdbcUnexpectedEffectException;
import welmevia.shared.jdbc.exception.JdbcValueException;
import welmevia.shared.jdbc.internal.JdbcConnection;
import welmevia.shared.jdbc.internal.JdbcContext;
import welmevia.shared.transform.Transform;
import welmevia.shared.util.NullUtil;
import welmevia.shared.util.WrappedException;

import java.util.HashMap;
import java.util.Map;

public class DaoUtil {

    public static JdbcValueAdaptor getBestAdaptor(JdbcConnection connection,
                                                  DbColumnDef column, Object value) throws JdbcValueException {
        return getBestAdaptor(connection.getContext(), column, value);
    }

    public static JdbcValueAdaptor getBestAdaptor(JdbcContext context,
                                                  DbColumnDef column, Object value) throws JdbcValueException {
        // Plain column definitions, and mappings whose adaptor is null, skip to the manager lookup
        // below.
        if ((column instanceof DbColumnMapping)) {
            DbColumnMapping mapping = (DbColumnMapping) column;
            JdbcValueAdaptor adaptor = mapping.getAdaptor(context);
            if (adaptor != null) {
                // A null value needs no conversion. Otherwise, for example an Integer given to an
                // adaptor whose Java type is Long, an Integer-to-Long transform is looked up and
                // wraps the adaptor. If none is found, a JdbcValueException names both types.
                if ((value != null) && (!adaptor.getJavaType().isInstance(value))) {
                    Transform transform = context.getTransformLocator()
                            .findTransform(value.getClass(), adaptor.getJavaType());
                    if (transform != null) {
                        adaptor = new TransformJdbcValueAdaptor(transform, adaptor);
                    } else {
                        throw new JdbcValueException(String.format(
                                "Column(%s): no transform (%s -> %s)", column,
                                value.getClass().getSimpleName(), adaptor
                                        .getJavaType().getSimpleName()));
                    }
                }
                return adaptor;
            }
        }
        // Picks an adaptor from the value alone, without regard to the column.
        JdbcValueAdaptor adaptor = context.getAdaptorManager()
                .requireAdaptor(value);
        return adaptor;
    }

    /**
     * Produces, for example, "TABLE orders -> Order(" for a mapped table, then one line per column
     * name indented by two spaces, then ")". Each line ends with the platform line separator.
     */
    public static String toStringVerbose(DbTableDef table) {
        StringBuilder builder = new StringBuilder();
        if ((table instanceof DbTableMapping)) {
            DbTableMapping mapping = (DbTableMapping) table;
            builder.append(String.format("TABLE %s -> %s(%n",
                    new Object[]{mapping.getTableName(),
                            mapping.getType().getSimpleName()}));
        } else {
            builder.append(String.format("TABLE %s (%n",
                    new Object[]{table.getTableName()}));
        }
        for (DbColumnDef col : table.getColumns()) {
            builder.append(String.format("  %s%n",
                    new Object[]{col.getColumnName()}));
        }
        builder.append(String.format(")%n", new Object[0]));

        return builder.toString();
    }

    public static DaoFatalException rethrowChange(JdbcException ex)
            throws DaoTransientException, DaoValueException {
        return rethrowChange(ex.getMessage(), ex);
    }

    /**
     * Checks run top to bottom and the first matching type decides, so a specific exception type
     * must stay above any broader type it extends; anything unmatched becomes DaoFatalException.
     */
    public static DaoFatalException rethrowChange(String message,
                                                  JdbcException ex) throws DaoTransientException, DaoValueException {
        if ((ex instanceof JdbcIOException)) {
            throw new DaoIOException(message, ex);
        }
        if ((ex instanceof JdbcStaleDataException)) {
            throw new DaoVersionException(message, ex);
        }
        if ((ex instanceof JdbcDuplicateValueException)) {
            throw new DaoDuplicateValueException(message, ex);
        }
        if ((ex instanceof JdbcRequiredValueException)) {
            throw new DaoRequiredValueException(message, ex);
        }
        if ((ex instanceof JdbcReferenceException)) {
            throw new DaoReferenceException(message, ex);
        }
        // An unexpected effect on the database is reported as the object not being found.
        if ((ex instanceof JdbcUnexpectedEffectException)) {
            throw new DaoObjectNotFoundException(message, ex);
        }
        if ((ex instanceof JdbcValueException)) {
            throw new DaoValueException(message, ex);
        }
        throw new DaoFatalException(message, ex);
    }

    public static DaoFatalException rethrowInsertOrDelete(JdbcException ex)
            throws DaoIOException, DaoValueException {
        return rethrowInsertOrDelete(ex.getMessage(), ex);
    }

    /**
     * Like rethrowChange, but with no branches for stale-data or reference errors, which fall
     * through to the later checks.
     */
    public static DaoFatalException rethrowInsertOrDelete(String message,
                                                          JdbcException ex) throws DaoIOException, DaoValueException {
        if ((ex instanceof JdbcIOException)) {
            throw new DaoIOException(message, ex);
        }
        if ((ex instanceof JdbcDuplicateValueException)) {
            throw new DaoDuplicateValueException(message, ex);
        }
        if ((ex instanceof JdbcRequiredValueException)) {
            throw new DaoRequiredValueException(message, ex);
        }
        if ((ex instanceof JdbcUnexpectedEffectException)) {
            throw new DaoObjectNotFoundException(message, ex);
        }
        if ((ex instanceof JdbcValueException)) {
            throw new DaoValueException(message, ex);
        }
        throw new DaoFatalException(message, ex);
    }

    public static DaoFatalException rethrowSelect(JdbcException ex)
            throws DaoIOException {
        // Only I/O errors keep a specific type and every other JDBC error becomes fatal, each
        // built from the exception alone with no separate message.
        if ((ex instanceof JdbcIOException)) {
            throw new DaoIOException(ex);
        }
        throw new DaoFatalException(ex);
    }

    public static DaoFatalException rethrowSelect(Exception ex)
            throws DaoIOException {
        if ((ex instanceof JdbcException)) {
            throw rethrowSelect((JdbcException) ex);
        }

        // Unwraps one level: a WrappedException always, and any other RuntimeException only when
        // it has a cause. For example, a RuntimeException around a JdbcIOException becomes
        // DaoIOException, while a checked non-JDBC exception is wrapped as fatal as it stands.
        Throwable cause = ex;
        if ((ex instanceof WrappedException)) {
            cause = ex.getCause();
        } else if (((ex instanceof RuntimeException))
                && (ex.getCause() != null)) {
            cause = ex.getCause();
        }
        if ((cause instanceof JdbcException)) {
            throw rethrowSelect((JdbcException) cause);
        }

        // Wraps the unwrapped cause rather than the original exception when one level was peeled
        // off.
        throw new DaoFatalException(cause);
    }

    public static Map<DbColumnMapping, Object> getKeyMap(
            DbTableMapping table, Object instance) {
        Map<DbColumnMapping, Object> keyMap = new HashMap<>(table
                .getColumns().size());
        // Null key values are kept as entries, so the map size equals the number of key columns.
        for (DbColumnMapping column : table.getColumns()) {
            if (column.isKey()) {
                Object value = column.getProperty(instance);
                keyMap.put(column, value);
            }
        }
        return keyMap;
    }

    public static boolean hasAllKeys(DbTableMapping table,
                                     Object instance) {
        Map<DbColumnMapping, Object> keyMap = getKeyMap(table, instance);
        for (Map.Entry<DbColumnMapping, Object> entry : keyMap
                .entrySet()) {
            // Uses a plain null check; a table with no key columns yields an empty map and so
            // returns true.
            if (entry.getValue() == null) {
                return false;
            }
        }
        return true;
    }

    public static Map<DbColumnMapping, Object> getGeneratedMap(
            DbTableMapping table, Object instance) {
        Map<DbColumnMapping, Object> generatedMap = new HashMap<>(table
                .getColumns().size());
        for (DbColumnMapping column : table.getColumns()) {
            // Same as getKeyMap but for generated columns, with null values kept.
            if (column.isGenerated()) {
                Object value = column.getProperty(instance);
                generatedMap.put(column, value);
            }
        }
        return generatedMap;
    }

    public static boolean isNotNull(Object value) {
        return (!isNull(value));
    }

    public static boolean isNull(Object value) {
        return NullUtil.isNull(value);
    }

    /**
     * Returns true as soon as a generated key column holds a non-null value; otherwise it is true
     * only if every generated column is non-null. With a null generated id and a version of 3 the
     * result is false, with an id of 7 it is true, and a table with no generated columns gives
     * true.
     */
    public static boolean isPersisted(DbTableMapping table, Object instance) {
        boolean allNotNull = true;
        for (DbColumnMapping column : table.getColumns()) {
            if (column.isGenerated()) {
                Object value = column.getProperty(instance);
                boolean isNullValue = isNull(value);
                if ((!isNullValue) && column.isKey()) {
                    return true;
                }
                if (isNullValue) {
                    allNotNull = false;
                }
            }
        }
        return allNotNull;
    }
}
