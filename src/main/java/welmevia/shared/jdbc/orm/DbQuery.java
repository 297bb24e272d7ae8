/*
 * Builds and runs one SQL SELECT over a JDBC connection through a fluent API. The column, where,
 * group-by, having, order-by and limit calls only record fragments. toSql joins those fragments
 * into text when it is called, so conditions added later to a returned where or filter clause
 * still appear in the SQL. execute parses that text and then binds parameters in the order their
 * placeholders appear: select-list filters first, then the where clause, then having conditions.
 * The query keeps the result set, advances it with moveToNext and reads values by alias through
 * aliasToPos. list, executeToSet, first and executeCountAndClose each run the whole execute,
 * iterate and close cycle.
 */
package welmevia.shared.jdbc.orm;

import welmevia.shared.collection.PagerRequest;
import welmevia.shared.dao.DaoIOException;
import welmevia.shared.dao.DaoValueException;
import welmevia.shared.jdbc.adaptor.JdbcValueAdaptor;
import welmevia.shared.jdbc.exception.JdbcException;
import welmevia.shared.jdbc.internal.JdbcConnection;
import welmevia.shared.jdbc.internal.JdbcContext;
import welmevia.shared.jdbc.internal.JdbcResultSet;
import welmevia.shared.jdbc.internal.JdbcStatement;
import welmevia.shared.jdbc.orm.select.DbViewBuilder;
import welmevia.shared.jdbc.orm.select.PreparableSqlFragment;
import welmevia.shared.jdbc.orm.sql.SqlFragment;
import welmevia.shared.jdbc.orm.sql.SqlFromClause;
import welmevia.shared.jdbc.orm.sql.SqlNameResolver;
import welmevia.shared.jdbc.orm.sql.SqlWhereClause;
import welmevia.shared.serialization.Syntax;
import welmevia.shared.transform.TransformException;
import welmevia.shared.util.Closable;
import welmevia.shared.util.Separator;
import welmevia.shared.util.StringUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * API to make a DQL SELECT query.
 */
public class DbQuery implements Closable {

    /**
     * Supplies the JDBC context used while building SQL, parses the statement in execute, and
     * provides the serializer for getSerialized. The constructor requires it to be non-null.
     */
    private final JdbcConnection connection;

    /**
     * Select-list fragments in output order. The position of a fragment in this list is the JDBC
     * column index that its alias maps to.
     */
    private final List<PreparableSqlFragment> columnList = new LinkedList<>();
    /**
     * Keys are whatever the caller passed as alias: a column definition, COUNT_ALL or any other
     * object. Values are 1-based select-list positions. Only _column fills this map.
     */
    private final Map<Object, Integer> aliasToPos = new LinkedHashMap<>();
    private final SqlFromClause fromClause;
    private final SqlWhereClause whereClause;
    private final List<SqlFragment> groupByList = new LinkedList<>();
    /**
     * Having conditions, joined with AND in toSql. Each binds its single value after all of the
     * where clause's parameters.
     */
    private final List<PreparableSqlFragment> havingList = new LinkedList<>();
    private final List<SqlFragment> orderByList = new LinkedList<>();
    /**
     * Null means no LIMIT clause. An offset is written only together with a limit, so an offset
     * set on its own never reaches the SQL.
     */
    private Integer limit = null;
    private Integer offset = null;

    /**
     * Null until the first execute. moveToNext and the get methods trigger that execute lazily.
     */
    private JdbcResultSet resultSet;
    /**
     * True until the first moveToNext. The get methods use it to step onto the first row
     * automatically, so reading a single row needs no explicit move.
     */
    private boolean isBeforeFirst = true;

    /**
     * Both clauses are created before the null check, and the primary table goes to the from
     * clause, which supplies the name resolver used in toSql.
     */
    DbQuery(JdbcConnection connection, DbTableDef primary) {
        this.whereClause = new SqlWhereClause();
        this.fromClause = new SqlFromClause(primary);
        if (connection == null) {
            throw new IllegalStateException("Connection is null");
        }
        this.connection = connection;
    }

    /**
     * SQL constant for "*"
     */
    public static final String COUNT_ALL = "*";

    /**
     * Adds every column of the table in getColumns order. Each column is aliased by its own
     * definition, so it is read back with that same DbColumnDef.
     */
    public DbQuery columns(DbTableDef table) {
        for (DbColumnDef column : table.getColumns()) {
            column(column);
        }
        return this;
    }

    public DbQuery column(DbColumnDef column) {
        return _column(new SimpleColumn(column), column);
    }

    public DbQuery columnDistinct(DbColumnDef column) {
        return _column(new SimpleColumn(column).distinct(), column);
    }

    public DbQuery columnSum(DbColumnDef column) {
        return columnSum(column, column);
    }

    /**
     * Registers sum(column) under the alias and returns its filter clause. Conditions added to the
     * returned clause are rendered as a FILTER part after the aggregate and are bound together
     * with the select list.
     */
    public SqlWhereClause columnSumWhere(DbColumnDef column, Object alias) {
        return _columnAggregateFilter("sum", column, alias);
    }

    public DbQuery columnSum(DbColumnDef column, Object alias) {
        return _columnAggregate("sum", column, alias);
    }

    public DbQuery columnCount(DbColumnDef column) {
        return columnCount(column, column);
    }

    /**
     * Adds count(*) under the COUNT_ALL alias, so the count is read back with
     * get(DbQuery.COUNT_ALL, ...).
     */
    public DbQuery columnCountAll() {
        return _column(COUNT_ALL_COLUMN, COUNT_ALL);
    }

    public DbQuery columnCount(DbColumnDef column, Object alias) {
        return _columnAggregate("count", column, alias);
    }

    /**
     * Renders count(DISTINCT column). The one-argument overload below uses the column itself as
     * the alias.
     */
    public DbQuery columnCountDistinct(DbColumnDef column, Object alias) {
        return _column(new AggregateFunction("count", column).distinct(), alias);
    }

    public SqlWhereClause columnCountWhere(DbColumnDef column, Object alias) {
        return _columnAggregateFilter("count", column, alias);
    }

    public DbQuery columnCountDistinct(DbColumnDef column) {
        return columnCountDistinct(column, column);
    }

    public DbQuery columnMax(DbColumnDef column) {
        return columnMax(column, column);
    }

    public DbQuery columnMax(DbColumnDef column, Object alias) {
        return _columnAggregate("max", column, alias);
    }

    public DbQuery columnMin(DbColumnDef column) {
        return columnMin(column, column);
    }

    public DbQuery columnMin(DbColumnDef column, Object alias) {
        return _columnAggregate("min", column, alias);
    }

    public DbQuery columnAverage(DbColumnDef column) {
        return columnAverage(column, column);
    }

    public DbQuery columnAverage(DbColumnDef column, Object alias) {
        return _columnAggregate("avg", column, alias);
    }

    private DbQuery _columnAggregate(String functionName, DbColumnDef column, Object alias) {
        return _column(new AggregateFunction(functionName, column), alias);
    }

    /**
     * The aggregate is registered before its filter is returned. The caller can still add
     * conditions afterwards, because toSql reads the filter again when the SQL is built.
     */
    private SqlWhereClause _columnAggregateFilter(String functionName, DbColumnDef column, Object alias) {
        AggregateFunction fn = new AggregateFunction(functionName, column);
        _column(fn, alias);
        return fn.buildFilter();
    }

    private DbQuery _column(PreparableSqlFragment column, Object alias) {
        this.columnList.add(column);
        // Positions are 1-based, like JDBC column indexes. Each alias gets the position of its
        // column in the select list, so the third column added is read from column 3. A repeated
        // alias points to the column added last.
        this.aliasToPos.put(alias, columnList.size());
        return this;
    }

    /**
     * Returned live, so changes made to it show up in any SQL built afterwards.
     */
    public SqlFromClause fromClause() {
        return fromClause;
    }

    /* WHERE  CLAUSE  SETUP */
    /**
     * Sets up an EQUALS condition in the where clause.
     */
    public DbQuery whereEquals(DbColumnDef column, Object value) {
        whereClause.whereEquals(column, value);
        return this;
    }

    /**
     * Optional method to set up an EQUALS condition in the where clause
     */
    public DbQuery whereEqualsOrSkip(DbColumnDef column, Object value) {
        whereClause.whereEqualsOrSkip(column, value);
        return this;
    }

    public DbQuery whereNotEquals(DbColumnDef column, Object value) {
        whereClause.whereNotEquals(column, value);
        return this;
    }

    public DbQuery whereStartsWith(DbColumnDef column, String value) {
        whereClause.whereStartsWith(column, value);
        return this;
    }

    public DbQuery whereGreaterThan(DbColumnDef column, Object value) {
        whereClause.whereGreaterThan(column, value);
        return this;
    }

    public DbQuery whereGreaterThanOrEqual(DbColumnDef column, Object value) {
        whereClause.whereGreaterThanOrEqual(column, value);
        return this;
    }

    public DbQuery whereLessThan(DbColumnDef column, Object value) {
        whereClause.whereLessThan(column, value);
        return this;
    }

    public DbQuery whereLessThanOrEqual(DbColumnDef column, Object value) {
        whereClause.whereLessThanOrEqual(column, value);
        return this;
    }

    public DbQuery whereContains(DbColumnDef column, String value) {
        whereClause.whereContains(column, value);
        return this;
    }

    public DbQuery whereContainsIgnoreCase(DbColumnDef column, String value) {
        whereClause.whereContainsIgnoreCase(column, value);
        return this;
    }

    public DbQuery whereContainsIgnoreCaseOrSkip(DbColumnDef column, String value) {
        whereClause.whereContainsIgnoreCaseOrSkip(column, value);
        return this;
    }

    public DbQuery whereBetween(DbColumnDef column, Object lowValue, Object highValue) {
        whereClause.whereBetween(column, lowValue, highValue);
        return this;
    }

    public DbQuery whereBetweenOrSkip(DbColumnDef column, Object lowValue, Object highValue) {
        whereClause.whereBetweenOrSkip(column, lowValue, highValue);
        return this;
    }

    public DbQuery whereIsNull(DbColumnDef column) {
        whereClause.whereIsNull(column);
        return this;
    }

    public DbQuery whereNotNull(DbColumnDef column) {
        whereClause.whereNotNull(column);
        return this;
    }

    public DbQuery whereIn(DbColumnDef column, Object... value) {
        whereClause.whereIn(column, value);
        return this;
    }

    public DbQuery whereIn(DbColumnDef column, Collection<?> values) {
        whereClause.whereIn(column, values);
        return this;
    }

    public DbQuery whereInLowerCase(DbColumnDef column, Collection<?> values) {
        whereClause.whereInLowerCase(column, values);
        return this;
    }

    /**
     * Unlike the other where methods, this returns the sub-select builder from the where clause
     * instead of this query, so chaining continues on that builder.
     */
    public DbViewBuilder whereIn(DbColumnDef column, DbColumnDef inner) {
        return whereClause.whereIn(column, inner);
    }

    /**
     * Returned live, and its parameters are bound in execute right after the select-list
     * fragments.
     */
    public SqlWhereClause whereClause() {
        return whereClause;
    }

    /**
     * Group-by entries carry no parameters. The column name is resolved when toSql runs, not when
     * this method is called.
     */
    public DbQuery groupBy(final DbColumnDef column) {
        groupByList.add(new SqlFragment() {
            @Override
            public String buildSql(JdbcContext context, SqlNameResolver resolver) {
                return resolver.getColumnName(column);
            }
        });
        return this;
    }

    public DbQuery havingMaxGreaterThan(final DbColumnDef column,    final Object value) {
        having("max", column, ">", value);
        return this;
    }

    public DbQuery havingMaxGreaterOrEqualThan(final DbColumnDef column,     final Object value) {
        having("max", column, ">=", value);
        return this;
    }

    public DbQuery havingMaxLessThan(final DbColumnDef column,    final Object value) {
        having("max", column, "<", value);
        return this;
    }

    public DbQuery havingMaxLessOrEqualThan(final DbColumnDef column,   final Object value) {
        having("max", column, "<=", value);
        return this;
    }

    /**
     * Renders, for example, max(<resolved name>) > ? with a single placeholder. prepare binds the
     * value through the column definition, and appendParameterValues reports that same value.
     */
    private DbQuery having(final String functionName, final DbColumnDef column, final String op, final Object value) {
        havingList.add(new PreparableSqlFragment() {
            @Override
            public String buildSql(JdbcContext context, SqlNameResolver resolver) {
                return String.format("%s(%s) %s %s", functionName, resolver.getColumnName(column), op, "?");
            }

            @Override
            public void prepare(JdbcStatement statement) throws JdbcException {
                statement.bind(value, column);
            }

            @Override
            public void appendParameterValues(JdbcContext context, List<Object> values) {
                values.add(value);
            }

            @Override
            public String toString() {
                // Debug form: it shows the unresolved column and puts the bound value in a SQL
                // comment after the placeholder.
                return String.format("%s(%s) %s ? /* %s */", functionName, column, op, StringUtil.toStringDebug(value));
            }
        });
        return this;
    }

    /* ORDER  BY CLAUSE  SETUP */
    public DbQuery orderBy(DbColumnDef column, boolean asc) {
        if (asc) {
            return orderByAsc(column);
        } else {
            return orderByDesc(column);
        }

    }

    public DbQuery orderByAsc(DbColumnDef column) {
        orderByList.add(new OrderByFragment("ASC", column));
        return this;
    }

    public DbQuery orderByDesc(DbColumnDef column) {
        orderByList.add(new OrderByFragment("DESC", column));
        return this;
    }

    /* LIMIT  AND  OFFSET */
    /**
     * Applies a Pager limit and offset to the query.
     *
     * @param page A {@link PagerRequest} instance
     */
    public DbQuery page(PagerRequest page) {
        // Replaces both the limit and the offset with the values from the pager request.
        this.limit = page.getLimit();
        this.offset = page.getOffset();
        return this;
    }

    /**
     * Sets a limit value to the query
     */
    public DbQuery limit(int limit) {
        this.limit = limit;
        return this;
    }

    /**
     * Sets a limit value if it is not null
     */
    public DbQuery limitOrSkip(Integer limit) {
        // A null limit leaves any previously set limit in place.
        if (limit != null) {
            limit(limit);
        }
        return this;
    }

    /**
     * Sets an offset value to the query
     */
    public DbQuery offset(int offset) {
        this.offset = offset;
        return this;
    }

    /* -- SQL Builder Core! --------------------------------------------- */
    public String toSql() {
        // Resolves names with the from clause's resolver, created here with the argument "T" on
        // each call.
        JdbcContext context = connection.getContext();
        SqlNameResolver resolver = fromClause.getNameResolver("T");

        StringBuilder builder = new StringBuilder("SELECT ");
        // With no columns the query selects the constant 1, so a query that only has conditions
        // still forms valid SQL. executeCountAndClose can then count its rows.
        if (columnList.isEmpty()) {
            builder.append("1");
        } else {
            Separator separator = new Separator(", ");
            for (SqlFragment fragment : columnList) {
                builder.append(separator.getNext());
                builder.append(fragment.buildSql(context, resolver));
            }
        }

        builder.append(fromClause.buildSqlClause(context, resolver, true));
        // The where clause renders its own keyword, so nothing is added here when it has no
        // conditions to contribute.
        builder.append(whereClause.buildSqlWithWhere(context, resolver));

        if (!groupByList.isEmpty()) {
            builder.append(" GROUP BY ");
            Separator separator = new Separator(", ");
            for (SqlFragment fragment : groupByList) {
                builder.append(separator.getNext());
                builder.append(fragment.buildSql(context, resolver));
            }
        }

        if (!havingList.isEmpty()) {
            builder.append(" HAVING ");
            // Having conditions are joined with AND. For example, two max conditions give " HAVING
            // max(a) > ? AND max(b) <= ?".
            Separator separator = new Separator(" AND ");
            for (PreparableSqlFragment fragment : havingList) {
                builder.append(separator.getNext());
                builder.append(fragment.buildSql(context, resolver));
            }
        }

        if (!orderByList.isEmpty()) {
            builder.append(" ORDER BY ");
            Separator separator = new Separator(", ");
            for (SqlFragment fragment : orderByList) {
                builder.append(separator.getNext());
                builder.append(fragment.buildSql(context, resolver));
            }
        }

        // Example: a limit of 10 with an offset of 20 appends " LIMIT 10 OFFSET 20". An offset of
        // 20 with no limit appends nothing.
        if (limit != null) {
            builder.append(" LIMIT ").append(limit);
            if (offset != null) {
                builder.append(" OFFSET ").append(offset);
            }
        }

        return builder.toString();
    }

    /* -- Executing the Query! ------------------------------------------ */

    public DbQuery execute() throws DaoIOException {
        String sql = this.toSql();
        try {
            JdbcStatement statement = connection.parse(sql);
            // Binding order must follow the placeholder order in the text from toSql: select-list
            // filters first, then where, then having. Group-by and order-by fragments have no
            // parameters to bind.
            for (PreparableSqlFragment fragment : columnList) {
                fragment.prepare(statement);
            }
            whereClause.prepare(statement);
            for (PreparableSqlFragment fragment : havingList) {
                fragment.prepare(statement);
            }
            // Closes any result set from an earlier run before replacing it, so running the query
            // again does not leave the previous result open.
            close();
            resultSet = statement.executeToResult();
            return this;
        } catch (JdbcException ex) {
            // rethrowSelect builds the exception that is thrown here in place of the JDBC failure.
            // The same pattern is used by every read method below.
            throw DaoUtil.rethrowSelect(ex);
        }
    }

    /**
     * Executes the query, counts the record, and closes the query
     *
     * @return the number of record selected
     * @throws DaoIOException
     */
    public int executeCountAndClose() throws DaoIOException {
        // If the query has not run yet, moveToNext executes it. If rows were already consumed,
        // only the remaining rows are counted.
        int count = 0;
        while (moveToNext()) {
            count++;
        }
        this.close();
        return count;
    }

    public boolean moveToNext() throws DaoIOException {
        if (resultSet == null) {
            execute();
        }
        try {
            // Runs the query first if nothing has executed yet, so a caller can loop on moveToNext
            // without calling execute.
            boolean hasNext = resultSet.moveToNext();
            if (isBeforeFirst) {
                isBeforeFirst = false;
            }
            // The result set is closed as soon as it is exhausted. get(alias, type, defValue)
            // checks for this and returns its default instead of reading.
            if (!hasNext) {
                resultSet.close();
            }
            return hasNext;
        } catch (JdbcException ex) {
            throw DaoUtil.rethrowSelect(ex);
        }
    }

    /**
     * The mapping object itself is the lookup key, so it must equal the alias used when the column
     * was added. Its adaptor is obtained from the result set's context.
     */
    public Object get(DbColumnMapping mapping) throws DaoIOException {
        if (isBeforeFirst) {
            moveToNext();
        }
        Integer pos = this.aliasToPos.get(mapping);
        if (pos == null) {
            throw new IllegalArgumentException("SELECT does not fetch \"" + mapping + "\"");
        }

        try {
            JdbcValueAdaptor adaptor = mapping.getAdaptor(resultSet.getContext());
            return resultSet.readValue(pos, adaptor);
        } catch (JdbcException ex) {
            throw DaoUtil.rethrowSelect(ex);
        }
    }

    public Object get(Object alias, JdbcValueAdaptor adaptor) throws DaoIOException {
        if (isBeforeFirst) {
            moveToNext();
        }
        Integer pos = this.aliasToPos.get(alias);
        if (pos == null) {
            throw new IllegalArgumentException("SELECT does not fetch \"" + alias + "\"");
        }
        try {
            return resultSet.readValue(pos, adaptor);
        } catch (JdbcException ex) {
            throw DaoUtil.rethrowSelect(ex);
        }
    }

    /**
     * The read type is the runtime class of defValue; for example, passing 0 reads an Integer. A
     * null defValue throws NullPointerException at getClass.
     */
    public <T> T get(Object alias, T defValue) throws DaoIOException {
        return get(alias, (Class<T>) defValue.getClass(), defValue);
    }

    /**
     * Returns defValue in two cases: when the result set is closed, which moveToNext does after
     * the last row or on an empty result, and when the column holds SQL NULL.
     */
    public <T> T get(Object alias, Class<T> type, T defValue) throws DaoIOException {
        if (isBeforeFirst) {
            moveToNext();
        }
        Integer pos = this.aliasToPos.get(alias);
        if (pos == null) {
            throw new IllegalArgumentException("SELECT does not fetch \"" + alias + "\"");
        }
        try {
            if (resultSet.isClosed()) {
                return defValue;
            }
            if (resultSet.isNull(pos)) {
                return defValue;
            } else {
                return resultSet.readValue(pos, type);
            }
        } catch (JdbcException ex) {
            throw DaoUtil.rethrowSelect(ex);
        }
    }

    /**
     * Unlike the overload with a default value, this one does not check whether the result set is
     * closed before reading.
     */
    public <T> T get(Object alias, Class<T> type) throws DaoIOException {
        if (isBeforeFirst) {
            moveToNext();
        }
        Integer pos = this.aliasToPos.get(alias);
        if (pos == null) {
            throw new IllegalArgumentException("SELECT does not fetch \"" + alias + "\"");
        }
        try {
            return resultSet.readValue(pos, type);
        } catch (JdbcException ex) {
            throw DaoUtil.rethrowSelect(ex);
        }
    }

    /**
     * Reads the column as a String and parses it as JSON with the connection context's serializer.
     * A transform failure is wrapped in a DaoValueException that names the alias.
     */
    public <T> T getSerialized(Object alias, Class<T> type) throws DaoIOException, DaoValueException {
        String value = get(alias, String.class);
        try {
            return connection.getContext().getSerializer().deserialize(Syntax.JSON, value, type);
        } catch (TransformException ex) {
            throw new DaoValueException("Transform Exception on column (" + alias + ")", ex);
        }
    }

    /**
     * With no columns, the alias is added as the only column; this needs the alias to be a
     * DbColumnDef, otherwise the cast throws ClassCastException. execute is called explicitly, so
     * a query that ran earlier is run again from the start.
     */
    public <T> List<T> list(Object alias, Class<T> type) throws DaoIOException {
        if (columnList.isEmpty()) {
            this.column((DbColumnDef) alias);
        }
        List<T> results = new LinkedList<>();
        execute();
        while (moveToNext()) {
            results.add(get(alias, type));
        }
        this.close();
        return results;
    }

    /**
     * Same cycle as list, but values are collected into a HashSet. Equal values collapse into one
     * entry and row order is not kept.
     */
    public <T> Set<T> executeToSet(Object alias, Class<T> type) throws DaoIOException {
        if (columnList.isEmpty()) {
            this.column((DbColumnDef) alias);
        }
        Set<T> results = new HashSet<>();
        execute();
        while (moveToNext()) {
            results.add(get(alias, type));
        }
        this.close();
        return results;
    }

    /**
     * Reads only the first row. Returns defValue when there is no row or the value is NULL, and
     * closes the result either way.
     */
    public <T> T first(Object alias, Class<T> type, T defValue) throws DaoIOException {
        execute();
        T value;
        if (moveToNext()) {
            value = get(alias, type, defValue);
        } else {
            value = defValue;
        }
        this.close();
        return value;
    }

    /**
     * Returns null when there is no row. The result is closed before returning.
     */
    public <T> T first(Object alias, Class<T> type) throws DaoIOException {
        execute();
        T value;
        if (moveToNext()) {
            value = get(alias, type);
        } else {
            value = null;
        }
        this.close();
        return value;
    }

    /**
     * Closes only the result set and leaves the connection open. With no result set it does
     * nothing.
     */
    @Override
    public void close() {
        if (resultSet != null) {
            resultSet.close();
        }
    }

    /**
     * Renders count(*) and has no parameters, so its prepare and appendParameterValues are empty.
     */
    static final PreparableSqlFragment COUNT_ALL_COLUMN = new PreparableSqlFragment() {
        @Override
        public void prepare(JdbcStatement statement) throws JdbcException {
        }

        @Override
        public void appendParameterValues(JdbcContext context, List<Object> values) {
        }

        @Override
        public String buildSql(JdbcContext context, SqlNameResolver resolver) {
            return "count(*)";
        }
    };

    /**
     * A plain column reference, optionally prefixed with DISTINCT, with no parameters to bind.
     */
    private static class SimpleColumn implements PreparableSqlFragment {

        private final DbColumnDef column;
        private boolean distinct = false;

        private SimpleColumn(DbColumnDef column) {
            this.column = column;
        }

        public SimpleColumn distinct() {
            distinct = true;
            return this;
        }

        @Override
        public String buildSql(JdbcContext context, SqlNameResolver resolver) {
            String resolvedName = resolver.getColumnName(column);
            if (distinct) {
                return "DISTINCT " + resolvedName;
            } else {
                return resolvedName;
            }
        }

        @Override
        public void prepare(JdbcStatement statement) throws JdbcException {
        }

        @Override
        public void appendParameterValues(JdbcContext context, List<Object> values) {
        }

    }

    /**
     * Renders function(column) or function(DISTINCT column), for example count(DISTINCT <name>). A
     * FILTER part follows once a filter has been requested, and only that filter carries
     * parameters.
     */
    private static class AggregateFunction implements PreparableSqlFragment {

        private final String functionName;
        private final DbColumnDef column;
        private boolean distinct = false;
        private SqlWhereClause filter = null;

        private AggregateFunction(String functionName, DbColumnDef column) {
            this.functionName = functionName;
            this.column = column;
        }

        public AggregateFunction distinct() {
            distinct = true;
            return this;
        }

        /**
         * Created on the first request and reused after that, so repeated calls return the same
         * clause.
         */
        public SqlWhereClause buildFilter() {
            if (filter == null) {
                filter = new SqlWhereClause();
            }
            return filter;
        }

        @Override
        public String buildSql(JdbcContext context, SqlNameResolver resolver) {
            String sql;
            if (distinct) {
                sql = String.format("%s(DISTINCT %s)", functionName, resolver.getColumnName(column));
            } else {
                sql = String.format("%s(%s)", functionName, resolver.getColumnName(column));
            }
            if (filter != null) {
                // The filter is rendered through the same where-clause builder and resolver as the
                // main query, and wrapped in parentheses after FILTER.
                sql += String.format(" FILTER (%s)", filter.buildSqlWithWhere(context, resolver));
            }
            return sql;
        }

        @Override
        public void prepare(JdbcStatement statement) throws JdbcException {
            if (filter != null) {
                filter.prepare(statement);
            }
        }

        @Override
        public void appendParameterValues(JdbcContext context, List<Object> values) {
            if (filter != null) {
                filter.appendParameterValues(context, values);
            }
        }

    }

    /**
     * Renders "<resolved name> ASC" or "<resolved name> DESC", using the direction word exactly as
     * stored.
     */
    private static class OrderByFragment implements SqlFragment {

        final String prefix;
        final DbColumnDef column;

        OrderByFragment(String prefix, DbColumnDef column) {
            this.prefix = prefix;
            this.column = column;
        }

        @Override
        public String buildSql(JdbcContext context, SqlNameResolver resolver) {
            return resolver.getColumnName(column) + " " + prefix;
        }

    }

}
