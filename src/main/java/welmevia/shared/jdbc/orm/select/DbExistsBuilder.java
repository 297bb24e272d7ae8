/*
 * Builds a parenthesized "SELECT 1" subquery over one table with a where clause, for embedding in
 * another statement. Conditions are collected in a SqlWhereClause; the SQL text comes from the
 * from and where clauses, and statement binding and the parameter-value list are delegated to the
 * where clause alone. The one-argument buildSql obtains its own resolver from the from clause, the
 * other uses the caller's.
 */
package welmevia.shared.jdbc.orm.select;

import welmevia.shared.jdbc.exception.JdbcException;
import welmevia.shared.jdbc.internal.JdbcContext;
import welmevia.shared.jdbc.internal.JdbcStatement;
import welmevia.shared.jdbc.internal.Preparable;
import welmevia.shared.jdbc.orm.DbColumnDef;
import welmevia.shared.jdbc.orm.DbTableDef;
import welmevia.shared.jdbc.orm.sql.SqlDmlStatement;
import welmevia.shared.jdbc.orm.sql.SqlFragment;
import welmevia.shared.jdbc.orm.sql.SqlFromClause;
import welmevia.shared.jdbc.orm.sql.SqlNameResolver;
import welmevia.shared.jdbc.orm.sql.SqlWhereClause;

import java.util.List;

public class DbExistsBuilder implements Preparable, SqlFragment, SqlDmlStatement {

    // =========================================================================
    // Members
    // =========================================================================
    private final SqlWhereClause whereClause = new SqlWhereClause();
    private final SqlFromClause fromClause;

    // =========================================================================
    // Constructor(s)
    // =========================================================================
    /**
     * Creates a new instance.
     *
     */
    public DbExistsBuilder(DbTableDef table) {
        fromClause = new SqlFromClause(table);
    }

    // =========================================================================
    // Public Methods
    // =========================================================================
    @Override
    public String toString() {
        return String.format("VIEW(%s %s)", fromClause, whereClause);
    }

    public String buildSql(JdbcContext context) {
        SqlNameResolver resolver = fromClause.getNameResolver("I");
        return buildSql(context, resolver);
    }

    @Override
    public String buildSql(JdbcContext context, SqlNameResolver resolver) {
        StringBuilder builder = new StringBuilder();
        // No separators are added between the pieces here; each clause call supplies its text
        // exactly as appended.
        builder.append("(SELECT 1");
        builder.append(fromClause.buildSqlClause(context, resolver));
        builder.append(whereClause.buildSqlWithWhere(context, resolver));
        builder.append(")");
        return builder.toString();
    }

    @Override
    public void prepare(JdbcStatement statement) throws JdbcException {
        // Only where-clause values are bound; the from clause is not asked to bind anything.
        whereClause.prepare(statement);
    }

    @Override
    public void appendParameterValues(JdbcContext context, List<Object> values) {
        whereClause.appendParameterValues(context, values);
    }

    public DbExistsBuilder whereEquals(DbColumnDef column, Object value) {
        whereClause.whereEquals(column, value);
        return this;
    }

    /**
     * otherColumn is named through otherResolver rather than the resolver this builder is later
     * built with, so the condition can compare this table's column with one named by a different
     * resolver.
     */
    public DbExistsBuilder whereEqualsSelf(DbColumnDef thisColumn, DbColumnDef otherColumn, SqlNameResolver otherResolver) {
        whereClause.whereEqualsSelf(thisColumn, otherColumn, otherResolver);
        return this;
    }

    @Override
    public SqlFromClause fromClause() {
        return fromClause;
    }

    @Override
    public SqlWhereClause whereClause() {
        return whereClause;
    }

}
