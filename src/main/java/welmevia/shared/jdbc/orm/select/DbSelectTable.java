/*
 * Maps one table to objects: it builds the result columns and FROM clause from a table mapping,
 * and is its own mapper factory and mapper. For each row, mapResult first creates the instance
 * with a constructor whose parameter count equals the number of constructor-arg columns. It fills
 * those arguments from the columns in mapping order, then sets every column that has a setter, and
 * finally calls the afterMapRow hook. It adds no WHERE, no ORDER BY and no parameters to the
 * select.
 */
package welmevia.shared.jdbc.orm.select;

import welmevia.shared.jdbc.exception.JdbcException;
import welmevia.shared.jdbc.internal.JdbcContext;
import welmevia.shared.jdbc.internal.JdbcStatement;
import welmevia.shared.jdbc.orm.DbColumnMapping;
import welmevia.shared.jdbc.orm.DbTableMapping;
import welmevia.shared.jdbc.orm.sql.SqlFromClause;
import welmevia.shared.jdbc.orm.sql.SqlNameResolver;
import welmevia.shared.reflect.ConstructorFinder;
import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.reflect.ReflectionException;
import welmevia.shared.util.FatalException;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class DbSelectTable extends DbSelect
        implements DbSelectMapperFactory, DbSelectMapper {

    private static final ConstructorFinder CONSTRUCTOR_FINDER = new ConstructorFinder().whereNoParameters();

    private final DbTableMapping table;
    /**
     * Class the rows are built as, which may differ from table.getType(); getResultType reports
     * this class, while getType still reports the table's.
     */
    private final Class instanceType;
    private final SqlFromClause fromClause;

    /**
     * Columns flagged as constructor args, in the table's column order; newInstance passes them to
     * the constructor in this same order.
     */
    private final List<DbColumnMapping> argColumns;

    private final DbResultItemSet resultItemSet = new DbResultItemSet();

    /**
     * Null when instanceType has no constructor taking exactly argColumns.size() parameters; that
     * case only fails once newInstance runs.
     */
    private Constructor constructor;

    public DbSelectTable(DbTableMapping table) {
        this(table, table.getType());
    }

    public DbSelectTable(DbTableMapping table, Class instanceType) {
        this.table = table;
        this.instanceType = instanceType;
        this.fromClause = new SqlFromClause(table);

        this.argColumns = table.getColumns().stream()
                .filter(col -> col.isConstructorArg())
                .collect(Collectors.toList());

        // With no constructor-arg columns this looks for a no-arg constructor; with two such
        // columns it needs a two-parameter constructor, and if several match, the first one found
        // is used.
        this.constructor = new ConstructorFinder()
                .whereParameterCount(argColumns.size())
                .findFirst(instanceType);

        resultItemSet.defineColumns(table);

        // Making the constructor accessible lets newInstance call constructors that are not
        // public.
        if (constructor != null && !constructor.isAccessible()) {
            constructor.setAccessible(true);
        }

        // Runs during construction, after the table's own columns are defined, so a subclass
        // override runs before that subclass's field initializers.
        this.extendSelectedColumns(this.resultItemSet, this.fromClause);

    }

    @Override
    public final ImmutableDbResultItemSet getSelectResultSet() {
        return resultItemSet;
    }

    /*
    if you want to automatically include additional columns, override this method and define them in
    columnSet
     */
    public void extendSelectedColumns(@NotNull DbResultItemSet columnSet, @NotNull SqlFromClause fromClause) {
        // intentionally left blank
    }

    @Override
    public final String getFromClause(JdbcContext context, SqlNameResolver resolver, boolean isFirst) {
        String primaryPart;
        // Only the first source puts the table name with its alias in front; otherwise only what
        // the from clause builds is returned.
        if (isFirst) {
            primaryPart = resolver.getTableNameWithAlias(table);
        } else {
            primaryPart = "";
        }
        return primaryPart + this.fromClause.buildSqlClause(context, resolver, false);
    }

    /**
     * No where clause for tables
     *
     * @return empty string
     */
    @Override
    public final String getWhereClause(JdbcContext context, SqlNameResolver resolver) {
        return "";
    }

    /**
     * No order clause
     *
     * @return empty string
     */
    @Override
    public final String getOrderClause(SqlNameResolver resolver) {
        return "";
    }

    @Override
    public final DbTableMapping getPrimaryTable() {
        return table;
    }

    @Override
    public final Class getType() {
        return table.getType();
    }

    @Override
    public final void prepareWhere(JdbcStatement statement) throws JdbcException {
        // not applicable for tables
    }

    @Override
    public final List<Object> getParameters(JdbcContext context) {
        return Collections.emptyList();
    }

    @Override
    public final DbSelectMapperFactory getMapperFactory() {
        return this;
    }

    /**
     * Returns this same object each time, so any state added to the mapper is shared by every use.
     */
    @Override
    public final DbSelectMapper newMapper() {
        return this;
    }

    @Override
    public final Class getResultType() {
        return this.instanceType;
    }

    public Object newInstance(DbResultSet resultSet) throws JdbcException {

        // The missing constructor is reported here rather than in the constructor, so the object
        // can still supply SQL without one.
        if (this.constructor == null) {
            throw new FatalException("No default constructor found for " + instanceType.getName());
        }

        // No arg constructor
        if (constructor.getParameterTypes().length == 0) {
            Object instance = ReflectUtil.newInstance(constructor);
            return instance;
        }

        // here the column order matters, as we assign the args in the
        // order the first n columns are mapped to constructor args
        final Object[] args = new Object[constructor.getParameterTypes().length];
        int i = 0;
        for (DbColumnMapping column : argColumns) {
            // argColumns.size() is the parameter count the constructor was chosen by, so normally
            // every column is read; with 3 columns and 3 parameters, all three fill args[0..2] in
            // order.
            if (i == args.length) {
                break; // limit to constructor args length, just in case we have more cols than params
            }
            Object arg = resultSet.readValue(column, column.getAdaptor(resultSet.getContext()));
            args[i++] = arg;
        }
        try {
            Object instance = ReflectUtil.newInstance(constructor, args);
            return instance;
        } catch (ReflectionException ex) {
            // A wrong argument type or order surfaces as a ReflectionException and is rethrown
            // naming the constructor and table.
            throw new FatalException(String.format("<%s> args must match columns in defined order, see \"%s\"",
                    ReflectUtil.toString(constructor), this.table), ex);
        }
    }

    public void mapColumns(@NotNull DbResultSet resultSet, @NotNull Object instance) throws JdbcException {
        for (DbColumnMapping column : this.table.getColumns()) {
            // only columns with a setter are mapped
            if (column.hasSetter()) {
                // Constructor-arg columns that also have setters are read again and set here after
                // construction.
                Object value = resultSet.readValue(column, column.getAdaptor(resultSet.getContext()));
                column.setProperty(instance, value);
            }
        }
        // Runs only after every setter column is set, so the hook sees a fully mapped instance.
        afterMapRow(resultSet, instance);
    }

    @Override
    public final Object mapResult(DbResultSet resultSet) throws JdbcException {
        Object instance = newInstance(resultSet);
        // A null from newInstance, which only an override can produce, skips the setters and the
        // hook and yields null for the row.
        if (instance == null) {
            return null;
        }
        mapColumns(resultSet, instance);
        return instance;
    }

    public void afterMapRow(DbResultSet resultSet, Object instance) {
        // do nothing
    }

    @Override
    public final Object mapNext() {
        // only one object per row
        return null;
    }

}
