/*
 * Builds the condition part of an SQL query as an ordered list of fragments, each of which renders
 * its own SQL text and binds its own parameters. Fluent methods append comparisons, LIKE patterns,
 * IN sets, sub-selects, raw text and nested groups, and return either this clause or a child
 * builder that the caller keeps filling. Rendering walks the list in order and joins each fragment
 * that yields non-empty SQL with this clause's conjunction; nested clauses render inside
 * parentheses. prepare and appendParameterValues walk the same list in the same order, so each
 * placeholder lines up with the value bound for it.
 */
package welmevia.shared.jdbc.orm.sql;

import welmevia.shared.jdbc.exception.JdbcException;
import welmevia.shared.jdbc.internal.JdbcContext;
import welmevia.shared.jdbc.internal.JdbcStatement;
import welmevia.shared.jdbc.internal.Preparable;
import welmevia.shared.jdbc.orm.DaoUtil;
import welmevia.shared.jdbc.orm.DbColumnDef;
import welmevia.shared.jdbc.orm.DbColumnMapping;
import welmevia.shared.jdbc.orm.DbTableDef;
import welmevia.shared.jdbc.orm.DbTableMapping;
import welmevia.shared.jdbc.orm.select.DbCustomWhere;
import welmevia.shared.jdbc.orm.select.DbExistsBuilder;
import welmevia.shared.jdbc.orm.select.DbViewBuilder;
import welmevia.shared.jdbc.orm.select.PreparableSqlFragment;
import welmevia.shared.transform.Transform;
import welmevia.shared.transform.TransformException;
import welmevia.shared.transform.TransformUtil;
import welmevia.shared.util.Separator;
import welmevia.shared.util.StringUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class SqlWhereClause implements PreparableSqlFragment {
    /**
     * Order matters: the sequence of "?" placeholders in the rendered SQL must match the order in
     * which prepare binds values, and both follow this list.
     */
    private final List<PreparableSqlFragment> whereList = new LinkedList<PreparableSqlFragment>();
    /**
     * Read only when rendering, so setAnd or setOr can be called at any time before the SQL is
     * built; it joins this clause's own entries only, and nested clauses keep their own
     * conjunction.
     */
    private String conjuction = "AND";

    public SqlWhereClause setAnd() {
        this.conjuction = "AND";
        return this;
    }

    public SqlWhereClause setOr() {
        this.conjuction = "OR";
        return this;
    }

    /**
     * True also when every criterion is a nested group that is itself empty, since such a clause
     * renders no SQL.
     */
    public boolean isEmpty() {
        for (PreparableSqlFragment criteria : this.whereList) {
            // Any fragment that is not a nested clause counts as content, even if its buildSql
            // would return an empty string.
            if (!(criteria instanceof SqlWhereClause) || !((SqlWhereClause) criteria).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Renders with SqlNameResolver.NULL for column names; the result is empty or starts with "
     * WHERE ".
     */
    public String buildSqlWithWhere(JdbcContext context) {
        StringBuilder builder = new StringBuilder();
        this.buildSqlWithWhere(context, builder, SqlNameResolver.NULL);
        return builder.toString();
    }

    public void buildSqlWithWhere(JdbcContext context, StringBuilder builder) {
        this.buildSqlWithWhere(context, builder, SqlNameResolver.NULL);
    }

    public void buildSqlWithWhere(JdbcContext context, StringBuilder builder, SqlNameResolver resolver) {
        // With no criteria, nothing is appended, so the caller's SQL needs no WHERE keyword at
        // all.
        if (this.whereList.isEmpty()) {
            return;
        }
        StringBuilder inner = new StringBuilder();
        this.buildSqlNoWhere(context, inner, resolver);
        // Criteria can exist yet all render empty, for example only empty nested groups; writing "
        // WHERE " then would leave a dangling keyword.
        if (inner.length() == 0) {
            return;
        }
        // The leading space lets the caller append this directly after a table name or join.
        builder.append(" WHERE ");
        builder.append(inner);
    }

    public String buildSqlWithWhere(JdbcContext context, SqlNameResolver resolver) {
        StringBuilder builder = new StringBuilder();
        this.buildSqlWithWhere(context, builder, resolver);
        return builder.toString();
    }

    @Override
    public String buildSql(JdbcContext context, SqlNameResolver resolver) {
        if (this.whereList.isEmpty()) {
            return "";
        } else {
            StringBuilder inner = new StringBuilder();
            this.buildSqlNoWhere(context, inner, resolver);
            if (inner.length() == 0) {
                return "";
            }
            StringBuilder builder = new StringBuilder();
            builder.append("(");
            builder.append(inner);
            builder.append(")");
            return builder.toString();
        }
    }

    private void buildSqlNoWhere(JdbcContext context, StringBuilder builder, SqlNameResolver resolver) {
        // Built on each call from the current conjunction, e.g. " OR ".
        Separator separator = new Separator(" " + conjuction + " ");
        for (PreparableSqlFragment criteria : this.whereList) {
            String sql = criteria.buildSql(context, resolver);
            // Separator text is requested only for fragments that produced SQL, so a skipped
            // fragment does not leave a stray conjunction.
            if (sql.isEmpty()) {
                continue;
            }
            builder.append(separator.getNext());
            builder.append(sql);
        }
    }

    @Override
    public void prepare(JdbcStatement statement) throws JdbcException {
        // Visits every fragment in list order, the same order used by buildSqlNoWhere, so bound
        // values follow placeholder order.
        for (PreparableSqlFragment fragment : this.whereList) {
            fragment.prepare(statement);
        }
    }

    @Override
    public void appendParameterValues(JdbcContext context, List<Object> parameters) {
        // Collects parameter values in the same list order as prepare binds them.
        for (PreparableSqlFragment fragment : this.whereList) {
            fragment.appendParameterValues(context, parameters);
        }
    }

    /**
     * Returns the sub-select builder for the right column so the caller can add criteria to it.
     * The view is kept as a format argument, so WhereFormatCriteria renders "left IN " plus the
     * view's SQL when the query is built, and later changes to the view still show up.
     */
    public DbViewBuilder whereIn(DbColumnDef left, DbColumnDef right) {
        DbViewBuilder view = new DbViewBuilder(right);
        this.whereFormat(left, " IN %s", view);
        return view;
    }

    public DbViewBuilder whereNotIn(DbColumnDef left, DbColumnDef right) {
        DbViewBuilder view = new DbViewBuilder(right);
        this.whereFormat(left, " NOT IN %s", view);
        return view;
    }

    public DbExistsBuilder whereNotExists(DbTableDef otherTable) {
        DbExistsBuilder view = new DbExistsBuilder(otherTable);
        // No column is given here, so the format text stands on its own.
        this.whereFormat("NOT EXISTS %s", view);
        return view;
    }

    public DbExistsBuilder whereExists(DbTableDef otherTable) {
        DbExistsBuilder view = new DbExistsBuilder(otherTable);
        this.whereFormat("EXISTS %s", view);
        return view;
    }

    /**
     * Chains column pairs as nested IN sub-selects; the last pair is compared
     * with equals, the last element being the value.
     */
    public SqlWhereClause whereEqualsJoin(Object... chain) {
        // Walks column pairs as nested IN sub-selects. For (A.x, B.y, B.z, C.w, C.v, 5): i=0 adds
        // A.x IN a select of B.y; i=2 adds, inside it, B.z IN a select of C.w; at i=4 the loop
        // stops because 7 is not below 6, and the innermost clause gets C.v = 5.
        if (chain.length % 2 > 0) {
            throw new IllegalArgumentException("Must be in pairs");
        }
        // Four is the minimum: one IN pair plus the final column and value, which gives a single
        // sub-select.
        if (chain.length < 4) {
            throw new IllegalArgumentException("Must at least have 4 args");
        }
        SqlWhereClause whereClause = this;
        int i;
        for (i = 0; i + 3 < chain.length; i += 2) {
            Object leftObj = chain[i];
            Object rightObj = chain[i + 1];
            if (false == leftObj instanceof DbColumnDef) {
                throw new IllegalArgumentException("Must be column at pos:" + i);
            }
            if (false == rightObj instanceof DbColumnDef) {
                throw new IllegalArgumentException("Must be column at pos:" + (i + 1));
            }
            DbViewBuilder view = whereClause.whereIn((DbColumnDef) leftObj, (DbColumnDef) rightObj);
            // Later criteria go into the sub-select's own clause, not this one.
            whereClause = view.whereClause();
        }
        // After the loop, i points at the last two elements. The value may itself be a column,
        // which whereEquals turns into a column-to-column comparison.
        Object leftObj = chain[i];
        Object rightObj = chain[i + 1];
        if (false == leftObj instanceof DbColumnDef) {
            throw new IllegalArgumentException("Must be column at pos:" + i);
        }
        whereClause.whereEquals((DbColumnDef) leftObj, rightObj);
        // Returns the outermost clause, not the innermost sub-select.
        return this;
    }

    public SqlWhereClause whereEqualsByExample(DbTableMapping table, Object bean) {
        // Each column with a non-null property value becomes an equality; null properties are
        // skipped, so a bean with only null properties adds no criteria.
        for (DbColumnMapping mapping : table.getColumns()) {
            Object value = mapping.getProperty(bean);
            if (value != null) {
                this.whereEquals(mapping, value);
            }
        }
        return this;
    }

    public SqlWhereClause whereIn(DbColumnDef left, Object[] values) {
        // The array must be non-null here because Arrays.asList rejects null, while the Collection
        // overload treats null like an empty set.
        return this.whereIn(left, Arrays.asList(values));
    }

    public SqlWhereClause whereNotIn(DbColumnDef left, Object[] values) {
        return this.whereNotIn(left, Arrays.asList(values));
    }

    public SqlWhereClause whereLiteral(String fragment) {
        // Text goes into the SQL exactly as given and binds no parameters.
        this.whereList.add(new WhereLiteralFragment(fragment));
        return this;
    }

    public SqlWhereClause whereIn(DbColumnDef left, Collection<?> values) {
        // WhereInSet picks the SQL form from the set size, so an empty set makes this criterion
        // match no rows.
        this.whereList.add(WhereInSet.from(left, values, null));
        return this;
    }

    public SqlWhereClause whereInLowerCase(DbColumnDef left, Collection<?> values) {
        // In the single-value case only the column is wrapped, as lower(col) = ?; the value is
        // bound unchanged.
        this.whereList.add(WhereInSet.from(left, values, "lower"));
        return this;
    }

    public SqlWhereClause whereNotIn(DbColumnDef left, Collection<?> values) {
        // An empty set here renders "1 = 1", which matches all rows.
        this.whereList.add(WhereInSet.fromNotIn(left, values));
        return this;
    }

    public SqlWhereClause whereInOrSkipNull(DbColumnDef left, Collection<?> values) {
        // Only null is skipped; an empty collection is still added and renders "1 = 0".
        if (values == null) {
            return this;
        }
        this.whereList.add(WhereInSet.from(left, values, null));
        return this;
    }

    /**
     * If values are null or empty, skips this statement.
     */
    public SqlWhereClause whereInOrSkipNullOrEmpty(DbColumnDef left, Collection<?> values) {
        if (values == null || values.isEmpty()) {
            return this;
        }
        this.whereList.add(WhereInSet.from(left, values, null));
        return this;
    }

    public SqlWhereClause where(SqlWhereFragment fragment) {
        // The fragment adds its own criteria to this clause through the normal builder methods.
        fragment.applyTo(this);
        return this;
    }

    public SqlWhereClause whereEquals(DbColumnDef column, Object value) {
        return this.where(column, "=", value);
    }

    /**
     * If value is null, skips this statement.
     */
    public SqlWhereClause whereEqualsOrSkip(DbColumnDef column, Object value) {
        // Adds nothing when DaoUtil.isNull reports the value as null.
        if (DaoUtil.isNull(value)) {
            return this;
        }
        return this.where(column, "=", value);
    }

    public SqlWhereClause whereEqualsWithNull(DbColumnDef column, Object value) {
        // SQL "= NULL" never matches, so a null value becomes IS NULL instead.
        if (DaoUtil.isNull(value)) {
            return this.whereIsNull(column);
        }
        return this.whereEquals(column, value);
    }

    public SqlWhereClause whereNotEquals(DbColumnDef column, Object value) {
        return this.where(column, "!=", value);
    }

    public SqlWhereClause whereEqualsSelf(DbColumnDef thisColumn, DbColumnDef otherColumn, SqlNameResolver otherResolver) {
        // The other column's name is resolved now through otherResolver and fixed as text; this
        // column is resolved only when the SQL is rendered.
        String criteria = String.format("= %s", otherResolver.getColumnName(otherColumn));
        return this.whereFixed(thisColumn, criteria);
    }

    public SqlWhereClause whereIsNull(DbColumnDef column) {
        // Appended directly after the resolved column name, with no parameter bound.
        return this.whereFixed(column, " IS NULL");
    }

    public SqlWhereClause whereNotNull(DbColumnDef column) {
        return this.whereFixed(column, " IS NOT NULL");
    }

    public SqlWhereClause whereFormat(String format, Object... args) {
        this.whereList.add(new WhereFormatCriteria(format, args));
        return this;
    }

    public SqlWhereClause whereFormat(DbColumnDef column, String format, Object... args) {
        this.whereList.add(new WhereFormatCriteria(column, format, args));
        return this;
    }

    public SqlWhereClause whereFixed(DbColumnDef column, String criteria) {
        this.whereList.add(new WhereFixedCriteria(column, criteria));
        return this;
    }

    public SqlWhereClause whereBetween(DbColumnDef column, Object lowValue, Object highValue) {
        // Two placeholders, bound low first and then high.
        this.whereList.add(new WhereFragmentBetween("%s between ? AND ?", column, lowValue, highValue));
        return this;
    }

    public SqlWhereClause whereBetweenOrSkip(DbColumnDef column, Object lowValue, Object highValue) {
        // A missing bound makes the range one-sided: only high gives "<=", only low gives ">=",
        // and neither adds nothing. This is a plain null check, not DaoUtil.isNull.
        if (lowValue == null && highValue == null) {
            return this;
        } else if (lowValue == null) {
            return this.whereLessThanOrEqual(column, highValue);
        } else if (highValue == null) {
            return this.whereGreaterThanOrEqual(column, lowValue);
        } else {
            return this.whereBetween(column, lowValue, highValue);
        }
    }

    public SqlWhereClause whereInBoundsUpperNull(DbColumnDef low, Object value, DbColumnDef high) {
        // Together these test low <= value and value < high, with a null high meaning no upper
        // limit. They are two separate entries, so this clause's conjunction joins them; under
        // setOr they are ORed rather than forming a range.
        this.whereList.add(new WhereSimpleParameter("%s <= ?", low, value));
        // %1$s repeats the high column in both places; the value is bound once for the single "?".
        this.whereList.add(new WhereSimpleParameter("(%1$s IS NULL OR ? < %1$s)", high, value));
        return this;
    }
    
    public DbCustomWhere whereCustom(String template) {
        // Returned so the caller can configure the custom fragment, which is already in the list.
        DbCustomWhere fragment = new DbCustomWhere(template);
        this.whereList.add(fragment);
        return fragment;
    }

    public SqlWhereClause whereGreaterThan(DbColumnDef column, Object value) {
        return this.where(column, ">", value);
    }

    public SqlWhereClause whereGreaterThanOrEqual(DbColumnDef column, Object value) {
        return this.where(column, ">=", value);
    }

    /**
     * if value is null skip this & Add ">=" with given value.
     */
    public SqlWhereClause whereGreaterThanOrEqualOrSkip(DbColumnDef column, Object value) {
        if (DaoUtil.isNull(value)) {
            return this;
        }
        return this.where(column, ">=", value);
    }

    public SqlWhereClause whereLessThan(DbColumnDef column, Object value) {
        return this.where(column, "<", value);
    }

    public SqlWhereClause whereLessThanOrEqual(DbColumnDef column, Object value) {
        return this.where(column, "<=", value);
    }

    public SqlWhereClause whereStartsWith(DbColumnDef column, Object value) {
        // The value is suffixed with "%", so "abc" binds "abc%".
        this.whereList.add(new WhereStringExpFragment("%s LIKE ?", column, value, "%s%%"));
        return this;
    }

    public SqlWhereClause whereNotStartsWith(DbColumnDef column, Object value) {
        this.whereList.add(new WhereStringExpFragment("%s NOT LIKE ?", column, value, "%s%%"));
        return this;
    }

    public SqlWhereClause whereStartsWithLower(DbColumnDef column, Object value) {
        this.whereList.add(new WhereStringExpFragment("lower(%s) LIKE lower(?)", column, value, "%s%%"));
        return this;
    }

    public SqlWhereClause whereStartsWithTextVector(DbColumnDef column, Object value) {
        // PostgreSQL full-text prefix match: "Abc" is lowercased and binds "abc:*", which is cast
        // to tsquery and matched with @@.
        this.whereList.add(new WhereStringExpFragment("%s @@ CAST(? AS tsquery)", column, value, "%s:*", true));
        return this;
    }

    public SqlWhereClause whereAnyContains(String searchText, DbColumnDef... columnArray) {
        // Adds one OR group, so "Foo" over name and email renders "(lower(name) LIKE lower(?) OR
        // lower(email) LIKE lower(?))", with both bound to "%Foo%". With no columns the group is
        // empty and renders nothing.
        SqlWhereClause nested = this.whereNestedClause().setOr();
        for (DbColumnDef column : columnArray) {
            nested.whereContainsLowercase(column, searchText);
        }
        return this;
    }

    public SqlWhereClause whereEqualsLower(DbColumnDef column, String value) {
        this.whereList.add(new WhereSimpleParameter("lower(%s) = lower(?)", column, value));
        return this;
    }

    public SqlWhereClause whereContains(DbColumnDef column, Object value) {
        // The value is wrapped in "%" on both sides, so "abc" binds "%abc%".
        this.whereList.add(new WhereStringExpFragment("%s LIKE ?", column, value, "%%%s%%"));
        return this;
    }

    public SqlWhereClause whereContainsLowercase(DbColumnDef column, Object value) {
        this.whereList.add(new WhereStringExpFragment("lower(%s) LIKE lower(?)", column, value, "%%%s%%"));
        return this;
    }

    public SqlWhereClause whereContainsIgnoreCase(DbColumnDef column, Object value) {
        return this.whereContainsLowercase(column, value);
    }

    public SqlWhereClause whereContainsIgnoreCaseOrSkip(DbColumnDef column, Object value) {
        if (DaoUtil.isNull(value)) {
            return this;
        }
        return this.whereContainsLowercase(column, value);
    }

    public SqlWhereClause whereNoValues() {
        // An always-false criterion with no parameters; under AND it makes the query return no
        // rows.
        this.whereList.add(new PreparableSqlFragment() {
            @Override
            public void prepare(JdbcStatement statement) throws JdbcException {

            }

            @Override
            public void appendParameterValues(JdbcContext context, List<Object> paremeters) {

            }

            @Override
            public String buildSql(JdbcContext context, SqlNameResolver resolver) {
                return "1 = 0";
            }

            @Override
            public String toString() {
                return "AlwaysFalse";
            }

        });
        return this;
    }

    public SqlWhereClause whereNestedClause() {
        // The child is added at once and rendered when its parent renders, so criteria added to it
        // later still count; its conjunction defaults to AND.
        SqlWhereClause clause = new SqlWhereClause();
        this.whereList.add(clause);
        return clause;
    }

    /**
     * Add OR, with nested clause.
     */
    public SqlWhereClause or() {
        // Returns the new child, not this clause: criteria added to the result are ORed with each
        // other, and the group joins this clause with this clause's conjunction.
        return this.whereNestedClause().setOr();
    }

    /**
     * Add AND, with nested clause.
     */
    public SqlWhereClause and() {
        return this.whereNestedClause().setAnd();
    }

    /**
     * Raw SQL text with no parameters; toString shows the same text.
     */
    private static class WhereLiteralFragment implements PreparableSqlFragment {
        private final String sql;

        public WhereLiteralFragment(String sql) {
            this.sql = sql;
        }

        @Override
        public void prepare(JdbcStatement statement) throws JdbcException {

        }

        @Override
        public void appendParameterValues(JdbcContext context, List<Object> paremeters) {

        }

        @Override
        public String buildSql(JdbcContext context, SqlNameResolver resolver) {
            return this.sql;
        }

        @Override
        public String toString() {
            return this.sql;
        }
    }

    /**
     * Adds a 'where' criteria comparing a column with the given operator.
     * <p/>
     *
     * @param column the column to compare
     * @param operator the SQL comparison operator, such as =, !=, <, <=, >=, >
     * @param value the value to compare with, or another column
     * @return this clause
     */
    public SqlWhereClause where(DbColumnDef column, String operator, Object value) {
        // A column value gives a comparison between two columns with no parameter, e.g. where(a,
        // "<", b) renders "a < b".
        if (value instanceof DbColumnDef) {
            this.whereList.add(new WhereFixedManyCriteria("%s " + operator + " %s", column, (DbColumnDef) value));
            return this;
        } else {
            // The operator is built into the format, so ">=" gives "%s >= ?".
            return this.whereCustomColumnValue("%s " + operator + " ?", column, value);
        }
    }

    /**
     * The format needs one %s for the column name and exactly one "?", because exactly one value
     * is bound.
     */
    public SqlWhereClause whereCustomColumnValue(String criteriaFormat, DbColumnDef column, Object value) {
        this.whereList.add(new WhereSimpleParameter(criteriaFormat, column, value));
        return this;
    }

    public SqlWhereClause whereEqualsOrNull(DbColumnDef column, Object value) {
        // The column appears twice through %1$s, but only one "?" exists, so the value is bound
        // once.
        this.whereList.add(new WhereSimpleParameter("(%1$s = ? OR %1$s IS NULL)", column, value));
        return this;
    }

    /**
     * Fills a format with its arguments as SQL text, not as bound parameters. Arguments that are
     * SqlFragments render with the same resolver, and Preparable arguments take part in prepare
     * and appendParameterValues.
     */
    private static class WhereFormatCriteria implements PreparableSqlFragment {
        private final DbColumnDef column;
        private final String format;
        private final Object[] args;

        public WhereFormatCriteria(String format, Object... args) {
            this(null, format, args);
        }

        public WhereFormatCriteria(DbColumnDef column, String format, Object... args) {
            this.column = column;
            this.format = format;
            this.args = args;
        }

        @Override
        public String toString() {
            return column + String.format(format, this.args);
        }

        @Override
        public String buildSql(JdbcContext context, SqlNameResolver resolver) {
            // Every argument becomes a String, so the format should use only %s conversions.
            String[] argsSql = new String[this.args.length];
            for (int i = 0; i < this.args.length; i++) {
                if (this.args[i] instanceof SqlFragment) {
                    SqlFragment fragment = (SqlFragment) this.args[i];
                    argsSql[i] = fragment.buildSql(context, resolver);
                } else {
                    argsSql[i] = StringUtil.toString(this.args[i]);
                }
            }
            StringBuilder builder = new StringBuilder();
            if (column != null) {
                // The column name is prepended with no separator, so column formats start with
                // their own space, as in " IN %s".
                builder.append(resolver.getColumnName(this.column));
            }
            builder.append(String.format(this.format, argsSql));
            return builder.toString();
        }

        @Override
        public void prepare(JdbcStatement statement) throws JdbcException {
            for (Object arg : this.args) {
                if (arg instanceof Preparable) {
                    Preparable fragment = (Preparable) arg;
                    fragment.prepare(statement);
                }
            }
        }

        @Override
        public void appendParameterValues(JdbcContext context, List<Object> parameters) {
            for (Object arg : this.args) {
                if (arg instanceof Preparable) {
                    Preparable fragment = (Preparable) arg;
                    fragment.appendParameterValues(context, parameters);
                }
            }
        }

    }

    /**
     * Simple, non-parameterized, where statement.
     *
     */
    private static class WhereFixedCriteria implements PreparableSqlFragment {
        /**
         * Binds nothing; the criteria text is appended straight after the resolved column name, or
         * stands alone when there is no column.
         */
        private final DbColumnDef column;
        private final String criteria;

        public WhereFixedCriteria(String criteria) {
            this(null, criteria);
        }

        public WhereFixedCriteria(@Nullable DbColumnDef column, String criteria) {
            this.column = column;
            this.criteria = criteria;
        }

        @Override
        public String buildSql(JdbcContext context, SqlNameResolver resolver) {
            if (column != null) {
                return resolver.getColumnName(this.column) + this.criteria;
            } else {
                return this.criteria;
            }
        }

        @Override
        public void prepare(JdbcStatement statement) throws JdbcException {

        }

        @Override
        public void appendParameterValues(JdbcContext context, List<Object> paremeters) {

        }

    }

    /**
     * Used to generate where statements referencing multiple columns.
     *
     */
    private static class WhereFixedManyCriteria implements PreparableSqlFragment {
        private final DbColumnDef[] columns;
        private final String template;

        public WhereFixedManyCriteria(String template, DbColumnDef... columns) {
            this.template = template;
            this.columns = columns;
        }

        @Override
        public void prepare(JdbcStatement statement) throws JdbcException {

        }

        @Override
        public void appendParameterValues(JdbcContext context, List<Object> paremeters) {

        }

        @Override
        public String buildSql(JdbcContext context, SqlNameResolver resolver) {
            // Names fill the template's %s slots in column order, e.g. "%s = %s" with (a, b) gives
            // "a = b".
            Object[] names = new String[this.columns.length];
            for (int i = 0; i < this.columns.length; i++) {
                names[i] = resolver.getColumnName(this.columns[i]);
            }
            return String.format(this.template, names);
        }

    }

    /**
     * Operate on a single column, with a single object.
     *
     */
    static class WhereSimpleParameter implements PreparableSqlFragment {
        /**
         * The template takes one %s for the column name and holds exactly one "?", matched by the
         * single value bound in prepare.
         */
        private final String template;
        private final DbColumnDef column;
        private final Object value;

        public WhereSimpleParameter(String template, DbColumnDef column, Object value) {
            this.template = template;
            this.column = column;
            this.value = value;
        }

        @Override
        public String buildSql(JdbcContext context, SqlNameResolver resolver) {
            return String.format(this.template, resolver.getColumnName(this.column));
        }

        @Override
        public void prepare(JdbcStatement statement) throws JdbcException {
            // The column is passed along with the value to the statement's bind.
            statement.bind(this.value, this.column);
        }

        @Override
        public void appendParameterValues(JdbcContext context, List<Object> paremeters) {
            paremeters.add(this.value);
        }

        @Override
        public String toString() {
            // Debug text only: uses the column's own toString and shows the value inside an SQL
            // comment.
            return String.format(this.template, this.column) + "/* " + StringUtil.toStringDebug(this.value) + " */";
        }
    }

    /**
     * Compare a column with 2 values.
     *
     */
    private static class WhereFragmentBetween implements PreparableSqlFragment {
        private final String template;
        private final DbColumnDef column;
        private final Object lowValue;
        private final Object highValue;

        public WhereFragmentBetween(String template, DbColumnDef column, Object lowValue, Object highValue) {
            this.template = template;
            this.column = column;
            this.lowValue = lowValue;
            this.highValue = highValue;
        }

        @Override
        public String buildSql(JdbcContext context, SqlNameResolver resolver) {
            return String.format(this.template, resolver.getColumnName(this.column));
        }

        @Override
        public void prepare(JdbcStatement statement) throws JdbcException {
            // Bound low then high, matching the order of the two placeholders in "between ? AND
            // ?".
            statement.bind(this.lowValue, this.column);
            statement.bind(this.highValue, this.column);
        }

        @Override
        public void appendParameterValues(JdbcContext context, List<Object> paremeters) {
            paremeters.add(this.lowValue);
            paremeters.add(this.highValue);
        }

    }

    private static class WhereStringExpFragment implements PreparableSqlFragment {
        private final String template;
        private final DbColumnDef column;
        private final String valueStr;

        public WhereStringExpFragment(String template, DbColumnDef column, Object value, String valueFormat) {
            this(template, column, value, valueFormat, false);
        }

        public WhereStringExpFragment(String template, DbColumnDef column, Object value, String valueFormat, boolean lowerCaseValue) {
            this.template = template;
            this.column = column;
            // The value is converted and formatted when the fragment is created, so conversion
            // errors are thrown when the criterion is added, not when it is rendered.
            String temp = this.valueToString(value);
            this.valueStr = String.format(valueFormat, (lowerCaseValue ? temp.toLowerCase() : temp));
        }

        private String valueToString(Object value) {
            // Strings are used as they are; any other value needs a registered Transform whose
            // result type is String, and a failing transform is rethrown unchecked.
            if (value instanceof String) {
                return value.toString();
            }
            Transform transform = TransformUtil.findTransform(value.getClass());
            if (transform != null && transform.getResultType().equals(String.class)) {
                try {
                    return transform.fromSource(value).toString();
                } catch (TransformException te) {
                    throw new RuntimeException(te);
                }
            }
            throw new IllegalArgumentException("\"" + this.template + "\" can only be used on values which can be transform to String, not " + value);
        }

        @Override
        public String buildSql(JdbcContext context, SqlNameResolver resolver) {
            return String.format(this.template, resolver.getColumnName(this.column));
        }

        @Override
        public void prepare(JdbcStatement statement) throws JdbcException {
            // Binds the formatted pattern, such as "%abc%", not the raw value.
            statement.bind(this.valueStr, this.column);
        }

        @Override
        public void appendParameterValues(JdbcContext context, List<Object> paremeters) {
            paremeters.add(this.valueStr);
        }
    }

    /**
     * Chooses the SQL form of an IN or NOT IN test from the number of values.
     */
    public static class WhereInSet {

        static PreparableSqlFragment from(DbColumnDef column, Collection<?> values, String transform) {
            return WhereInSet.from(column, values, false, transform);
        }

        static PreparableSqlFragment fromNotIn(DbColumnDef column, Collection<?> values) {
            return WhereInSet.from(column, values, true, null);

        }

        private static PreparableSqlFragment from(DbColumnDef column, Collection<?> values, boolean isNot, String transform) {
            // A null collection is treated like an empty one.
            int size = values == null ? 0 : values.size();
            if (size == 0) {
                if (isNot) {
                    // An empty NOT IN keeps all rows and an empty IN keeps none; the column
                    // appears only inside an SQL comment, so nothing is bound.
                    return new WhereFixedCriteria(String.format("1 = 1 /* %s */", column));
                } else {
                    return new WhereFixedCriteria(String.format("1 = 0 /* %s */", column));
                }
            } else if (size == 1) { //special 'IN (?) case
                if (transform == null) {
                    return new WhereSimpleParameter(isNot ? "%s != ?" : "%s = ?", column, values.iterator().next());
                } else {
                    return new WhereSimpleParameter(isNot ? (transform + "(%s) != ?") : (transform + "(%s) = ?"), column, values.iterator().next());
                }
            }
            // Two or more values go to the array-based fragment with the NOT flag and the
            // transform.
            return new WhereInByArrayFragment(isNot, column, values, transform);

        }
        public static int SMALL_CUTOFF = Integer.MAX_VALUE;

    }
}
