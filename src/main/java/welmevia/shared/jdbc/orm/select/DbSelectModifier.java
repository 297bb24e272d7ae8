/*
 * Layers extra selected items, joins, conditions, ordering and limits on top of a parent DbSelect
 * without changing the parent. The constructor adds the parent's selected items and registered
 * objects into this modifier's own set and map, and takes the parent's limit and offset; every
 * later builder call changes only the modifier's own state. When SQL is built, the from, where and
 * order clauses are read from the parent at that moment and combined with the modifier's own
 * clauses. Preparation runs the parent's step before the modifier's own. Name resolution, primary
 * table, type and mapper factory all come from the parent.
 */
package welmevia.shared.jdbc.orm.select;

import welmevia.shared.collection.PagerRequest;
import welmevia.shared.jdbc.exception.JdbcException;
import welmevia.shared.jdbc.internal.JdbcContext;
import welmevia.shared.jdbc.internal.JdbcStatement;
import welmevia.shared.jdbc.orm.DbColumnDef;
import welmevia.shared.jdbc.orm.DbOrderByItem;
import welmevia.shared.jdbc.orm.DbTableDef;
import welmevia.shared.jdbc.orm.DbTableMapping;
import welmevia.shared.jdbc.orm.sql.SqlDmlStatement;
import welmevia.shared.jdbc.orm.sql.SqlFragment;
import welmevia.shared.jdbc.orm.sql.SqlFromClause;
import welmevia.shared.jdbc.orm.sql.SqlNameResolver;
import welmevia.shared.jdbc.orm.sql.SqlOrderByClause;
import welmevia.shared.jdbc.orm.sql.SqlWhereClause;
import welmevia.shared.util.StringUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * extends another DbSelect with additional selected items, joins, conditions
 * and ordering, combining them with the parent's clauses
 */
public class DbSelectModifier extends DbSelect implements SqlDmlStatement {

    private final DbSelect parent;

    /**
     * Starts with the parent's selected items, so select calls add to them unless
     * clearSelectedItems runs first.
     */
    private final DbResultItemSet resultItemSet = new DbResultItemSet();
    /**
     * Keyed by any object; registerObject uses the Class as the key. Starts with the parent's
     * entries, and entries put here do not reach the parent's map.
     */
    private final Map<Object, Object> additionalDbResultSetObjects = new HashMap<>();
    private final SqlFromClause fromClause = new SqlFromClause();
    private final SqlWhereClause whereClause = new SqlWhereClause();
    private final SqlOrderByClause orderByClause = new SqlOrderByClause();

    /**
     * When true, getOrderClause leaves out the parent's ordering; ordering added on this modifier
     * still applies.
     */
    private boolean ignoreParentOrderBy = false;

    public DbSelectModifier(DbSelect parent) {
        this.parent = parent;
        resultItemSet.addAll(parent.getSelectResultSet());
        additionalDbResultSetObjects.putAll(parent.getAdditionalDbResultSetObjects());
        // Inherited so the modifier pages like its parent until a limit or offset call replaces
        // these values.
        limit = parent.limit;
        offset = parent.offset;
    }

    /**
     * removes all the items added by the parent select. Note that you need to
     * make sure to add enough back
     */
    public DbSelectModifier clearSelectedItems() {
        resultItemSet.clear();
        return this;
    }

    public DbSelectModifier select(List<? extends DbColumnDef> column) {
        resultItemSet.defineColumns(column);
        return this;
    }

    public DbSelectModifier select(DbColumnDef column) {
        resultItemSet.defineColumn(column);
        return this;
    }

    public DbSelectModifier selectCustom(String name, String format, DbColumnDef... columns) {
        resultItemSet.defineColumn(name, format, columns);
        return this;
    }

    public DbSelectModifier selectCountHits() {
        // Adds a window count, COUNT(*) OVER(), so each returned row carries the number of
        // matching rows before LIMIT and OFFSET apply, under the alias _hit_count.
        resultItemSet.defineColumn("hit_count", "COUNT(*) OVER() as _hit_count");
        return this;
    }

    public DbSelectModifier selectDistinct(DbColumnDef column) {
        // The item is named after the column, and its %s is filled from the given column, giving
        // SQL of the form "DISTINCT <column>".
        return selectCustom(column.getColumnName(), "DISTINCT %s", column);
    }

    public DbSelectModifier select(DbResultItem item) {
        resultItemSet.add(item);
        return this;
    }

    public DbSelectModifier select(DbResultItemSet items) {
        resultItemSet.addAll(items);
        return this;
    }

    @Override
    public SqlFromClause fromClause() {
        return fromClause;
    }

    public DbSelectModifier join(DbColumnDef left, DbColumnDef right) {
        fromClause.join(left, right);
        return this;
    }

    public DbSelectModifier joinLeftOuter(DbColumnDef left, DbColumnDef right) {
        fromClause.joinLeftOuter(left, right);
        return this;
    }

    /**
     * Returns the nested join builder instead of this modifier, so chained calls after it
     * configure the nested join and not the select.
     */
    public DbViewBuilder joinNested(DbColumnDef left, DbColumnDef right) {
        return fromClause.joinNested(left, right);
    }

    public DbViewBuilder joinLeftOuterNested(DbColumnDef left, DbColumnDef right) {
        return fromClause.joinLeftOuterNested(left, right);
    }

    @NotNull
    public DbSelectModifier wherePage(PagerRequest request, int maxPageSize) {
        // Overwrites the inherited offset and limit; the limit comes from the request, with
        // maxPageSize passed to it.
        setOffset(request.getOffset());
        setLimit(request.getLimitOrMaxAndSet(maxPageSize));
        return this;
    }

    @Override
    @NotNull
    public SqlWhereClause whereClause() {
        return whereClause;
    }

    @NotNull
    public DbViewBuilder whereNotIn(DbColumnDef left, DbColumnDef right) {
        return whereClause.whereNotIn(left, right);
    }

    @NotNull
    public DbViewBuilder whereIn(DbColumnDef left, DbColumnDef right) {
        return whereClause.whereIn(left, right);
    }

    @NotNull
    public DbSelectModifier whereIn(DbColumnDef left, Collection
            values) {
        whereClause.whereIn(left, values);
        return this;
    }

    @NotNull
    public DbSelectModifier whereInOrSkipNull(DbColumnDef left, Collection values) {
        whereClause.whereInOrSkipNull(left, values);
        return this;
    }

    @NotNull
    public DbSelectModifier whereInOrSkipNullOrEmpty(DbColumnDef left, Collection values) {
        whereClause.whereInOrSkipNullOrEmpty(left, values);
        return this;
    }

    @NotNull
    public SqlWhereClause whereAnyContains(String searchText, DbColumnDef... columnArray) {
        return whereClause.whereAnyContains(searchText, columnArray);
    }

    @NotNull
    public SqlWhereClause whereNestedClause() {
        return whereClause.whereNestedClause();
    }

    @NotNull
    public DbSelectModifier whereEqualsByExample(Object bean) {
        // The cast throws ClassCastException when the parent's primary table is a DbTableDef but
        // not a DbTableMapping.
        whereClause.whereEqualsByExample((DbTableMapping) getPrimaryTable(), bean);
        return this;
    }

    @NotNull
    public DbSelectModifier whereEquals(DbColumnDef column, Object value) {
        return where(column, "=", value);
    }

    @NotNull
    public DbSelectModifier whereEqualsOrSkip(DbColumnDef column, Object value) {
        whereClause.whereEqualsOrSkip(column, value);
        return this;
    }

    @NotNull
    public DbSelectModifier whereNotEquals(DbColumnDef column, Object value) {
        return where(column, "!=", value);
    }

    @NotNull
    public DbSelectModifier whereIsNull(DbColumnDef column) {
        return whereFixed(column, " IS NULL");
    }

    /**
     * A null test adds no condition; true adds IS NULL and false adds IS NOT NULL.
     */
    public DbSelectModifier whereIsNullIf(DbColumnDef column, Boolean test) {
        if (test != null) {
            if (test) {
                whereIsNull(column);
            } else {
                whereNotNull(column);
            }
        }

        return this;
    }

    /**
     * A null test adds no condition; true adds IS NOT NULL and false adds IS NULL.
     */
    public DbSelectModifier whereIsNotNullIf(DbColumnDef column, Boolean test) {
        if (test != null) {
            if (test) {
                whereNotNull(column);
            } else {
                whereIsNull(column);
            }
        }

        return this;
    }

    /**
     * Does the same as whereIsNotNullIf, with the arguments in the other order.
     */
    public DbSelectModifier whereIfIsNotNull(Boolean test, DbColumnDef column) {
        if (test != null) {
            if (test) {
                whereNotNull(column);
            } else {
                whereIsNull(column);
            }
        }

        return this;
    }

    @NotNull
    public DbSelectModifier whereNotNull(DbColumnDef column) {
        return whereFixed(column, " IS NOT NULL");
    }

    @NotNull
    public DbSelectModifier whereFixed(DbColumnDef column, String criteria) {
        whereClause.whereFixed(column, criteria);
        return this;
    }

    /**
     * restricts to rows whose column value modulo shardCount equals shard
     */
    public DbSelectModifier whereShard(DbColumnDef column, int shardCount, int shard) {
        // shardCount is placed in the SQL text as a literal, and only shard is bound as a
        // parameter. Example: shardCount 4 and shard 1 give "<column> % 4 = ?" with 1 bound, which
        // keeps rows whose value leaves a remainder of 1.
        whereCustom("$column % $shardCount = ?")
                .column("column", column)
                .literal("shardCount", shardCount)
                .parameter(shard);
        return this;
    }

    @NotNull
    public DbSelectModifier whereNeverTrue() {
        whereClause.whereNoValues();
        return this;
    }

    public DbSelectModifier whereBetweenOrSkip(DbColumnDef column, Object lowValue, Object highValue) {
        whereClause.whereBetweenOrSkip(column, lowValue, highValue);
        return this;
    }

    public DbSelectModifier whereBetween(DbColumnDef column, Object lowValue, Object highValue) {
        whereClause.whereBetween(column, lowValue, highValue);
        return this;
    }

    public DbSelectModifier whereInBoundsUpperNull(DbColumnDef low, Object value, DbColumnDef high) {
        whereClause.whereInBoundsUpperNull(low, value, high);
        return this;
    }

    public DbCustomWhere whereCustom(String template) {
        return whereClause.whereCustom(template);
    }

    public DbSelectModifier whereGreaterThan(DbColumnDef column, Object value) {
        whereClause.whereGreaterThan(column, value);
        return this;
    }

    public DbSelectModifier whereGreaterThanOrEqualOrSkip(DbColumnDef column, Object value) {
        whereClause.whereGreaterThanOrEqualOrSkip(column, value);
        return this;
    }

    public DbSelectModifier whereGreaterThanOrEqual(DbColumnDef column, Object value) {
        whereClause.whereGreaterThanOrEqual(column, value);
        return this;
    }

    public DbSelectModifier whereLessThan(DbColumnDef column, Object value) {
        whereClause.whereLessThan(column, value);
        return this;
    }

    public DbSelectModifier whereLessThanOrEqual(DbColumnDef column, Object value) {
        whereClause.whereLessThanOrEqual(column, value);
        return this;

    }

    public DbSelectModifier whereStartsWith(DbColumnDef column, Object value) {
        whereClause.whereStartsWith(column, value);
        return this;
    }

    public DbSelectModifier whereNotStartsWith(DbColumnDef column, Object value) {
        whereClause.whereNotStartsWith(column, value);
        return this;
    }

    public DbSelectModifier whereStartsWithIgnoreCase(DbColumnDef column, Object value) {
        whereClause.whereStartsWithLower(column, value);
        return this;
    }

    public DbSelectModifier whereEqualsLower(DbColumnDef column, String value) {
        whereClause.whereEqualsLower(column, value);
        return this;
    }

    public DbSelectModifier whereContains(DbColumnDef column, String value) {
        whereClause.whereContains(column, value);
        return this;
    }

    public DbSelectModifier whereContainsIgnoreCase(DbColumnDef column, String value) {
        whereClause.whereContainsIgnoreCase(column, value);
        return this;
    }

    public DbSelectModifier whereContainsIgnoreCaseOrSkip(DbColumnDef column, String value) {
        whereClause.whereContainsIgnoreCaseOrSkip(column, value);
        return this;
    }

    public DbSelectModifier where(DbColumnDef column, String operator, Object
            value) {
        whereClause.where(column, operator, value);
        return this;
    }

    public DbSelectModifier whereCustomColumnValue(String criteriaFormat, DbColumnDef column, Object value) {
        whereClause.whereCustomColumnValue(criteriaFormat, column, value);
        return this;
    }

    public DbSelectModifier whereEqualsOrNull(DbColumnDef column, Object value) {
        whereClause.whereEqualsOrNull(column, value);
        return this;
    }

    public DbSelectModifier whereTrue(DbColumnDef column) {
        // Compares with "=" against the Boolean value true; whereFalse does the same with false.
        whereEquals(column, true);
        return this;
    }

    public DbSelectModifier whereFalse(DbColumnDef column) {
        whereEquals(column, false);
        return this;
    }

    public DbSelectModifier clearOrderBy() {
        // Only the parent's ordering is dropped; orderBy items already added on this modifier
        // remain.
        ignoreParentOrderBy = true;
        return this;
    }

    public DbSelectModifier orderBy(DbColumnDef column, boolean asc, DbColumnDef defaultColumn) {
        // A null column falls back to defaultColumn. Example: orderBy(null, false, created) adds a
        // descending order on created.
        DbColumnDef column_ = (column == null) ? defaultColumn : column;
        return asc ? orderByAsc(column_) : orderByDesc(column_);
    }

    public DbSelectModifier orderByAsc(DbColumnDef column) {
        orderByClause.orderByAsc(column);
        return this;
    }

    public DbSelectModifier orderByAscIgnoreCase(DbColumnDef column) {
        orderByClause.orderByAscIgnoreCase(column);
        return this;
    }

    public DbSelectModifier orderByDesc(DbColumnDef column) {
        orderByClause.orderByDesc(column);
        return this;
    }

    public DbSelectModifier orderByDescIgnoreCase(DbColumnDef column) {
        orderByClause.orderByDescIgnoreCase(column);
        return this;
    }

    public DbSelectModifier orderBy(List<DbOrderByItem> items) {
        orderByClause.orderBy(items);
        return this;
    }

    public DbSelectModifier setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public boolean hasLimit() {
        // The limit field may be null, and zero or a negative value also counts as no limit, so
        // the 0 stored by limit(null) means unlimited.
        return this.limit != null && this.limit > 0;
    }

    public DbSelectModifier setOffset(int offset) {
        this.offset = offset;
        return this;
    }

    public DbSelectModifier page(PagerRequest page) {
        return limit(page.getLimit(), page.getOffset());
    }

    public DbSelectModifier limit(Integer limit, Integer offset) {
        // Null becomes 0 for both fields, so limit(x) alone also resets the offset. Example: with
        // an inherited offset of 40, limit(20) leaves limit 20 and offset 0.
        this.limit = (limit == null) ? 0 : limit;
        this.offset = (offset == null) ? 0 : offset;
        return this;
    }

    public DbSelectModifier limit(Integer limit) {
        return limit(limit, null);
    }

    /**
     * A null limit keeps both the inherited limit and offset; a non-null limit sets it and resets
     * the offset to 0.
     */
    public DbSelectModifier limitOrSkip(Integer limit) {
        if (limit != null) {
            limit(limit);
        }
        return this;
    }

    /**
     * Both branches go through limit(Integer), so the offset is reset to 0 in either case.
     */
    public DbSelectModifier limitOrDefault(Integer limit, int defaultLimit) {
        if (limit != null) {
            limit(limit);
        } else {
            limit(defaultLimit);
        }
        return this;
    }

    public DbSelectModifier registerObjectByKey(Object key, Object value) {
        additionalDbResultSetObjects.put(key, value);
        return this;
    }

    public <T> DbSelectModifier registerObject(Class<T> type, T value) {
        // Because the Class is the key, there is one value per type, and a later registration
        // replaces an earlier one, including one taken from the parent.
        return registerObjectByKey(type, value);
    }

    /**
     * delegates name resolution to the parent select
     */
    @Override
    protected SqlNameResolver wrapNameResolver(SqlNameResolver resolver) {
        return parent.wrapNameResolver(resolver);
    }

    @Override
    public ImmutableDbResultItemSet getSelectResultSet() {
        return resultItemSet;
    }

    @Override
    public String getFromClause(JdbcContext context, SqlNameResolver resolver, boolean isFirst) {
        StringBuilder builder = new StringBuilder();

        // The parent's from clause is trimmed first. When it is non-empty, isFirst becomes false
        // so that the modifier's joins are built to follow it; when it is empty, the caller's
        // isFirst is passed on unchanged.
        String parentClause = parent.getFromClause(context, resolver, isFirst);
        parentClause = StringUtil.trim(parentClause);
        if (StringUtil.isNotEmpty(parentClause)) {
            builder.append(parentClause);
            isFirst = false;
        }
        builder.append(fromClause.buildSqlClause(context, resolver, isFirst));
        return builder.toString();
    }

    @Override
    public String getWhereClause(JdbcContext context, SqlNameResolver resolver) {
        // The parent's conditions and this modifier's conditions are joined with AND, so added
        // conditions can only narrow the parent's result.
        return StringUtil.combine(parent.getWhereClause(context, resolver), " AND ", whereClause.buildSql(context, resolver));
    }

    @Override
    public String getOrderClause(SqlNameResolver resolver) {
        // This modifier's items come first, so they take precedence and the parent's ordering only
        // breaks ties. Example: a parent ordered by name, plus orderByDesc(created) here, gives
        // "created DESC, name".
        String orderBy = orderByClause.buildSql(resolver);
        if (!ignoreParentOrderBy) {
            String parentClause = parent.getOrderClause(resolver);
            return StringUtil.combine(orderBy, ", ", parentClause);
        } else {
            return orderBy;
        }
    }

    @Override
    public DbTableDef getPrimaryTable() {
        return parent.getPrimaryTable();
    }

    @Override
    public Class getType() {
        return parent.getType();
    }

    @Override
    public void prepareFrom(JdbcStatement statement) throws JdbcException {
        // The parent is prepared first, then this modifier's joins, matching the order in which
        // getFromClause writes the two parts.
        parent.prepareFrom(statement);
        fromClause.prepare(statement);
    }

    @Override
    public void prepareWhere(JdbcStatement statement) throws JdbcException {
        parent.prepareWhere(statement);
        whereClause.prepare(statement);
    }

    @Override
    public List<Object> getParameters(JdbcContext context) {
        // From-clause values are added before where-clause values, the order in which the two
        // clauses appear in the SQL text.
        List<Object> parameters = new LinkedList<>();
        fromClause.appendParameterValues(context, parameters);
        whereClause.appendParameterValues(context, parameters);
        return parameters;
    }

    @Override
    public DbSelectMapperFactory getMapperFactory() {

        return parent.getMapperFactory();
    }

    @Override
    public Map<Object, Object> getAdditionalDbResultSetObjects() {
        return additionalDbResultSetObjects;
    }

    /**
     * Writes the resolved column name, a space and the prefix string. Example: column resolved to
     * "t.created" with prefix "DESC" gives "t.created DESC".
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

    /**
     * Wraps the column in lower() so that case does not affect the ordering. Example:
     * "lower(t.name) ASC".
     */
    public static class OrderByIgnoreCaseFragment extends OrderByFragment {

        OrderByIgnoreCaseFragment(String prefix, DbColumnDef column) {
            super(prefix, column);
        }

        @Override
        public String buildSql(JdbcContext context, SqlNameResolver resolver) {
            return String.format("lower(%s) %s", resolver.getColumnName(column), prefix);
        }

    }

}
