package welmevia.shared.jdbc.orm.select;

import welmevia.shared.jdbc.exception.JdbcException;
import welmevia.shared.jdbc.internal.JdbcContext;
import welmevia.shared.jdbc.internal.JdbcStatement;
import welmevia.shared.jdbc.orm.DbColumnDef;
import welmevia.shared.jdbc.orm.DbTableDef;
import welmevia.shared.jdbc.orm.sql.SqlFromClause;
import welmevia.shared.jdbc.orm.sql.SqlNameResolver;
import welmevia.shared.jdbc.orm.sql.SqlOrderByClause;
import welmevia.shared.reflect.MethodProperty;
import welmevia.shared.reflect.Property;
import welmevia.shared.util.StringUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The before/get methods are called multiple times if there are additional values found.
 */
public abstract class DbSelectJoin extends DbSelect implements DbSelectMapperFactory {

    /**
     * The joined row yields one primary object, and the secondary objects are attached to it.
     */
    private final DbSelect primary;
    private final DbSelect secondary;
    /**
     * This is the first key column of the secondary's primary table. A null value in it marks a
     * row with no secondary.
     */
    private final DbColumnDef secondaryKeyColumn;

    private final SqlFromClause fromClause = new SqlFromClause();
    private final SqlOrderByClause orderByClause = new SqlOrderByClause();
    private final Class resultType;
    private Property primaryToSecondMethod;

    public DbSelectJoin(DbSelect primary, DbSelect secondary) {
        this(primary, secondary, primary.getMapperFactory().getResultType());
    }

    public DbSelectJoin(DbSelect primary, DbSelect secondary, String primaryToSecondaryMethodName) {
        this(primary, secondary, primary.getMapperFactory().getResultType(), primaryToSecondaryMethodName);
    }

    public DbSelectJoin(DbSelect primary, DbSelect secondary, Class resultType) {
        this(primary, secondary, resultType, null);
    }

    /**
     * Throws IllegalArgumentException when the secondary table has no key column. When
     * primaryToSecondaryMethodName is null, no linking property is set.
     */
    public DbSelectJoin(DbSelect primary, DbSelect secondary, Class resultType, String primaryToSecondaryMethodName) {
        this.primary = primary;
        this.secondary = secondary;
        this.resultType = resultType;

        DbColumnDef keyColumn = null;
        for (DbColumnDef column : secondary.getPrimaryTable().getColumns()) {
            if (column.isKey()) {
                keyColumn = column;
                break;
            }
        }
        if (keyColumn == null) {
            throw new IllegalArgumentException("No Primary Key found for table " + secondary.getPrimaryTable());
        }

        this.secondaryKeyColumn = keyColumn;

        if (primaryToSecondaryMethodName != null) {
            primaryToSecondMethod = MethodProperty.getProperty(resultType, null, primaryToSecondaryMethodName, secondary.getMapperFactory().getResultType());
        }

        // This runs inside the constructor, so subclass field initializers have not run yet and
        // their fields are still default values.
        defineSelect(fromClause, orderByClause);
    }

    /**
     * This method is called when there is a new primary row read from the ResultSet.
     *
     * @param stack Holds the the JavaBeans
     */
    public void onBeforePrimary(Stack stack) {
    }

    /**
     * This method is called when after a new primary object has been defined.
     *
     * @param stack Holds the the JavaBeans
     */
    public void onAfterPrimary(Stack stack) {

    }

    /**
     * This method is called when a new set of secondary values have been retrieved from the ResultSet.
     *
     * @param stack Holds the the JavaBeans
     */
    public void onBeforeSecondary(Stack stack) {
    }

    /**
     * This method is called after a new secondary instance has been defined.
     * Use this to link the primary and secondary object.
     *
     * @param stack Holds the the JavaBeans
     */
    public void onAfterSecondary(Stack stack) {
        // Without a linking property the secondary object stays on the stack, and overrides must
        // handle it themselves.
        if (primaryToSecondMethod != null) {
            Object primary = stack.peek2Up();
            Object secondary = stack.pop();
            primaryToSecondMethod.setProperty(primary, secondary);
        }
    }

    /**
     * This method is called after all primary and secondary values have been set.
     */
    public Object onReturn(Stack stack) {
        // The object on top of the stack is returned as the finished result.
        return stack.pop(Object.class);
    }

    /**
     * This method is called for the new instance of the secondary DbSelect.
     * Use this to define additional WHERE etc.
     */
    public DbSelect forSecondary(DbSelect select) {
        return select;
    }

    /**
     * This method is used to setup the FROM and ORDER BY clauses of the join.
     */
    public abstract void defineSelect(SqlFromClause fromClause, SqlOrderByClause orderByClause);

    @Override
    public final SqlNameResolver wrapNameResolver(SqlNameResolver resolver) {
        // The secondary resolver wraps the primary's, so the secondary's wrapping is applied
        // outermost.
        resolver = primary.wrapNameResolver(resolver);

        return secondary.wrapNameResolver(resolver);
    }

    @Override
    public final ImmutableDbResultItemSet getSelectResultSet() {
        DbResultItemSet resultItemSet = new DbResultItemSet();

        ImmutableDbResultItemSet primaryItemSet = primary.getSelectResultSet();
        resultItemSet.addAll(primaryItemSet);

        resultItemSet.addAll(secondary.getSelectResultSet());

        //We always need the key column for the secondary select
        resultItemSet.defineColumn(secondaryKeyColumn);

        return resultItemSet;
    }

    @Override
    public final String getFromClause(JdbcContext context, SqlNameResolver resolver, boolean isFirst) {
        //Build FROM clause for primary table
        final String s1 = primary.getFromClause(context, resolver, isFirst);

        //Build FROM clause for join statement
        final String s2 = fromClause.buildSqlClause(context, resolver, false);

        //Build FROM clause for secondary table
        final String s3 = secondary.getFromClause(context, resolver, false);

        // isFirst goes only to the primary part, because the join and secondary parts always
        // follow it. Keep this order in step with prepareFrom and getParameters.
        final String combine = s1 + " " + s2 + " " + s3;

        return combine;
    }

    @Override
    public final String getWhereClause(JdbcContext context, SqlNameResolver resolver) {
        final String s1 = primary.getWhereClause(context, resolver);

        final String s2 = secondary.getWhereClause(context, resolver);

        final String combine = StringUtil.combineMany(" AND ", s1, s2);

        return combine;
    }

    @Override
    public final String getOrderClause(SqlNameResolver resolver) {
        final String s1 = primary.getOrderClause(resolver);
        final String s2 = orderByClause.buildSql(resolver);
        final String s3 = secondary.getOrderClause(resolver);

        // The primary ordering comes first so that rows of one primary object are adjacent. The
        // mapper only compares each row with the previous one, so an ordering that splits those
        // rows produces the same primary twice.
        final String combine = StringUtil.combineMany(", ", s1, s2, s3);

        return combine;
    }

    @Override
    public final DbTableDef getPrimaryTable() {
        return primary.getPrimaryTable();
    }

    @Override
    public Class getType() {
        return primary.getType();
    }

    @Override
    public final void prepareFrom(JdbcStatement statement) throws JdbcException {
        primary.prepareFrom(statement);

        fromClause.prepare(statement);

        secondary.prepareFrom(statement);
    }

    @Override
    public final void prepareWhere(JdbcStatement statement) throws JdbcException {
        primary.prepareWhere(statement);
        secondary.prepareWhere(statement);
    }

    @Override
    public final List<Object> getParameters(JdbcContext context) {
        final List<Object> list = new LinkedList<>();

        list.addAll(primary.getParameters(context));
        fromClause.appendParameterValues(context, list);
        list.addAll(secondary.getParameters(context));

        return list;
    }

    @Override
    public final Map<Object, Object> getAdditionalDbResultSetObjects() {
        final Map<Object, Object> map = new HashMap<>();

        // For duplicate keys, the secondary's entry replaces the primary's.
        map.putAll(primary.getAdditionalDbResultSetObjects());
        map.putAll(secondary.getAdditionalDbResultSetObjects());

        return map;
    }

    @Override
    public final DbSelectMapperFactory getMapperFactory() {
        return this;
    }

    @Override
    public final DbSelectMapper newMapper() {
        // Each call builds new inner mappers, so row state is never shared between queries.
        return new DbSelectJoinMapper(primary, secondary);
    }

    @Override
    public final Class getResultType() {
        return resultType;
    }

    private class DbSelectJoinMapper implements DbSelectMapper {

        private final DbSelectMapper primary;
        private final DbTableDef primaryTable;

        private final DbSelectMapper secondary;
        private final DbColumnDef secondaryKeyColumn;

        /**
         * These are the key values of the last primary row seen. It stays null until the first row
         * is read.
         */
        private Collection<Object> lastPrimary;

        private Stack stack = new Stack();

        private DbSelectJoinMapper(DbSelect primarySelect, DbSelect secondarySelect) {
            this.primaryTable = primarySelect.getPrimaryTable();
            this.primary = primarySelect.getMapperFactory().newMapper();
            this.secondary = secondarySelect.getMapperFactory().newMapper();

            DbColumnDef keyColumn = null;
            for (DbColumnDef column : secondarySelect.getPrimaryTable().getColumns()) {
                if (column.isKey()) {
                    keyColumn = column;
                    break;
                }
            }
            if (keyColumn == null) {
                throw new IllegalArgumentException("No Primay Key found for table " + secondarySelect.getPrimaryTable());
            }

            this.secondaryKeyColumn = keyColumn;
        }

        /**
         * Verify if primary table object has changed.
         *
         * @return True if last read primary table key does not match current one.
         * If no last read primary table value exists then it also returns true.
         */
        public boolean hasPrimaryKeyChanged(DbResultSet resultSet) throws JdbcException {

            // Composite keys are compared element by element in column order. List.equals also
            // treats two null values as equal.
            Collection<Object> currentKeys = new LinkedList<>();

            for (DbColumnDef column : primaryTable.getColumns()) {
                if (column.isKey()) {
                    Object value = resultSet.readValue(column, Object.class);

                    currentKeys.add(value);
                }
            }

            // The first row always counts as a new primary.
            if (lastPrimary == null) {
                lastPrimary = currentKeys;
                return true;
            }

            boolean changed = !lastPrimary.equals(currentKeys);

            if (changed) {
                lastPrimary = currentKeys;
            }

            return changed;
        }

        /**
         * If key of secondary table is null, then value of row must be null.
         */
        public boolean isSecondaryKeyNotNull(DbResultSet resultSet) throws JdbcException {
            Object value = resultSet.readValue(secondaryKeyColumn, Object.class);

            return value != null;
        }

        @Override
        public Object mapResult(DbResultSet resultSet) throws JdbcException {

            // This stays null while rows still belong to the current primary. A finished object is
            // returned only once the next primary starts.
            Object next = null;

            //If primary key changed or has not yet been initialized
            if (hasPrimaryKeyChanged(resultSet)) {

                if (!stack.isEmpty()) {

                    // This flushes the secondary mapper's own pending object, such as from a
                    // nested join, before the primary is returned.
                    Object secondaryResult = secondary.mapNext();
                    if (secondaryResult != null) {
                        onBeforeSecondary(stack);

                        stack.push(secondaryResult);
                        onAfterSecondary(stack);
                    }

                    //We have leftover values
                    //Return to application
                    next = onReturn(stack);
                }

                //Create new primary entity
                onBeforePrimary(stack);
                Object primaryNext = primary.mapResult(resultSet);
                stack.push(primaryNext);
                onAfterPrimary(stack);
            }

            // In outer-join rows with no match, the secondary key is null, so no secondary object
            // is created.
            if (isSecondaryKeyNotNull(resultSet)) {
                Object secondaryResult = secondary.mapResult(resultSet);
                if (secondaryResult != null) {
                    onBeforeSecondary(stack);

                    stack.push(secondaryResult);
                    onAfterSecondary(stack);
                }
            }

            // The last primary is not returned here, so the caller must call mapNext after the
            // final row.
            return next;
        }

        @Override
        public Object mapNext() {
            // An empty stack means no rows were mapped, or the pending object was already
            // returned.
            if (stack.isEmpty()) {
                return null;
            }

            Object secondaryResult = secondary.mapNext();
            if (secondaryResult != null) {
                onBeforeSecondary(stack);

                stack.push(secondaryResult);
                onAfterSecondary(stack);
            }

            Object returnValue = onReturn(stack);

            return returnValue;
        }
    }
}
