/*
 * Builds a parenthesized single-column subquery over one table, optionally wrapped in COUNT, SUM,
 * MIN or MAX, with DISTINCT, WHERE conditions and LIMIT/OFFSET. buildColumnDef turns it into a
 * column def for use inside another query. The fluent setters only change fields and return this,
 * and buildSql reads those fields when called, so the last operator or limit set before building
 * wins. Value binding goes only through the where clause, via prepare and appendParameterValues.
 */
package welmevia.shared.jdbc.orm.select;

import welmevia.shared.jdbc.exception.JdbcException;
import welmevia.shared.jdbc.internal.JdbcContext;
import welmevia.shared.jdbc.internal.JdbcStatement;
import welmevia.shared.jdbc.internal.Preparable;
import welmevia.shared.jdbc.orm.CustomDbTableDef;
import welmevia.shared.jdbc.orm.DbColumnDef;
import welmevia.shared.jdbc.orm.DbColumnDefFactory;
import welmevia.shared.jdbc.orm.sql.SqlDmlStatement;
import welmevia.shared.jdbc.orm.sql.SqlFragment;
import welmevia.shared.jdbc.orm.sql.SqlFromClause;
import welmevia.shared.jdbc.orm.sql.SqlNameResolver;
import welmevia.shared.jdbc.orm.sql.SqlWhereClause;

import java.util.Collection;
import java.util.List;

public class DbViewBuilder implements DbColumnDefFactory, Preparable, SqlFragment, SqlDmlStatement {
    private final DbColumnDef selectedValue;
    private boolean distinct = false;
    /**
     * Null selects the plain column; otherwise the name becomes a function wrapped around the
     * column.
     */
    private String operator = null; // count, sum, min, max

    private final SqlWhereClause whereClause;
    private final SqlFromClause fromClause;
    /**
     * 0 means no LIMIT, and offset has effect only when limit is positive.
     */
    private int limit = 0;
    private int offset = 0;

    public DbViewBuilder(DbColumnDef selectedValue) {
        whereClause = new SqlWhereClause();
        // The FROM clause is always the selected column's own table.
        fromClause = new SqlFromClause(selectedValue.getTable());

        this.selectedValue = selectedValue;
    }

    @Override
    public DbColumnDef buildColumnDef(JdbcContext context) {
        String sql = buildSql(context);
        // Wraps the subquery text as a custom table with one column named like the selected value,
        // so an outer query can refer to the result.
        DbColumnDef column = new CustomDbTableDef(sql).addColumn(selectedValue.getColumnName());
        return column;
    }

    @Override
    public String toString() {
        return String.format("VIEW(%s %s %s)", selectedValue, fromClause, whereClause);
    }

    public String buildSql(JdbcContext context) {
        // Takes a resolver from the from clause for alias "I", used when no outer resolver is
        // supplied.
        SqlNameResolver resolver = this.fromClause.getNameResolver("I");
        return buildSql(context, resolver);
    }

    @Override
    public String buildSql(JdbcContext context, SqlNameResolver resolver) {
        StringBuilder builder = new StringBuilder();
        builder.append("(SELECT ");
        // DISTINCT goes inside the function parentheses; count().distinct() on column c gives
        // (SELECT COUNT(DISTINCT c) ...).
        if (operator != null) {
            builder.append(operator).append("(");
        }
        if (distinct) {
            builder.append("DISTINCT ");
        }
        String columnName = resolver.getColumnName(selectedValue);
        builder.append(columnName);
        if (operator != null) {
            builder.append(")");
        }
        builder.append(this.fromClause.buildSqlClause(context, resolver));
        builder.append(this.whereClause.buildSqlWithWhere(context, resolver));

        // Ordering by the selected column fixes which rows the limit keeps; limit(5, 10) appends
        // ORDER BY c ASC LIMIT 5 OFFSET 10, while offset(10) alone adds nothing.
        if (limit > 0) {
            builder.append(" ORDER BY " + columnName + " ASC");
            builder.append(" LIMIT " + limit);
            if (offset > 0) {
                builder.append(" OFFSET " + offset);
            }
        }
        builder.append(")");

        return builder.toString();
    }

    @Override
    public void prepare(JdbcStatement statement) throws JdbcException {
        // Only the where clause binds values; the from clause, limit and offset are rendered as
        // literal text.
        this.whereClause.prepare(statement);
    }

    @Override
    public void appendParameterValues(JdbcContext context, List<Object> values) {
        this.whereClause.appendParameterValues(context, values);
    }

    public DbViewBuilder distinct() {
        distinct = true;
        return this;
    }

    public DbViewBuilder count() {
        operator = "COUNT";
        return this;
    }

    public DbViewBuilder sum() {
        operator = "SUM";
        return this;
    }

    public DbViewBuilder min() {
        operator = "MIN";
        return this;
    }

    public DbViewBuilder max() {
        operator = "MAX";
        return this;
    }

    public DbViewBuilder whereIn(DbColumnDef column, Collection values) {
        this.whereClause.whereIn(column, values);
        return this;
    }

    public DbViewBuilder whereIn(DbColumnDef column, DbColumnDef other) {
        // Returns the where clause's own result rather than this.
        return this.whereClause.whereIn(column, other);
    }

    public DbViewBuilder whereEquals(DbColumnDef column, Object value) {
        this.whereClause.whereEquals(column, value);
        return this;
    }

    public DbViewBuilder whereEqualsSelf(DbColumnDef thisColumn, DbColumnDef otherColumn, SqlNameResolver otherResolver) {
        this.whereClause.whereEqualsSelf(thisColumn, otherColumn, otherResolver);
        return this;
    }

    public DbViewBuilder whereIsNull(DbColumnDef column) {
        this.whereClause.whereIsNull(column);
        return this;
    }

    public DbViewBuilder whereIsNotNull(DbColumnDef column) {
        this.whereClause.whereNotNull(column);
        return this;
    }

    @Override
    public SqlFromClause fromClause() {
        return this.fromClause;
    }

    @Override
    public SqlWhereClause whereClause() {
        return this.whereClause;
    }

    public DbViewBuilder limit(Integer limit) {
        // Null resets to no limit; a negative value also renders no LIMIT, since buildSql checks
        // limit > 0.
        this.limit = limit == null ? 0 : limit;
        return this;
    }

    public DbViewBuilder offset(Integer offset) {
        this.offset = offset == null ? 0 : offset;
        return this;
    }

    public DbViewBuilder limit(Integer limit, Integer offset) {
        this.limit = limit == null ? 0 : limit;
        this.offset = offset == null ? 0 : offset;
        return this;
    }

}
