/*
 * Builds a DELETE statement for one table from where-clause filters added through chained calls,
 * then parses, binds and runs it on the held connection. The where methods delegate to one
 * SqlWhereClause, which both writes the SQL condition and binds its values, so the SQL is built
 * before the statement is parsed and bound. executeAndClose returns the affected row count and
 * converts JDBC failures into DAO exceptions.
 */
package welmevia.shared.jdbc.orm;

import welmevia.shared.dao.DaoTransientException;
import welmevia.shared.dao.DaoValueException;
import welmevia.shared.jdbc.exception.JdbcException;
import welmevia.shared.jdbc.internal.JdbcConnection;
import welmevia.shared.jdbc.internal.JdbcStatement;
import welmevia.shared.jdbc.orm.select.DbViewBuilder;
import welmevia.shared.jdbc.orm.sql.SqlNameResolver;
import welmevia.shared.jdbc.orm.sql.SqlWhereClause;

import java.util.List;

public class DbDelete {

    private final JdbcConnection connection;
    private final DbTableDef table;
    private final SqlWhereClause whereClause;

    /**
     * Package-private, so instances are created by code in this package.
     */
    DbDelete(JdbcConnection connection, DbTableDef table) {
        this.connection = connection;
        this.table = table;
        this.whereClause = new SqlWhereClause();
    }

    public SqlWhereClause whereClause() {
        return whereClause;
    }

    public DbDelete whereEquals(DbColumnDef column, Object value) {
        whereClause.whereEquals(column, value);
        return this;
    }

    public DbDelete whereNotEquals(DbColumnDef column, Object value) {
        whereClause.whereNotEquals(column, value);
        return this;
    }

    public DbDelete whereIsNull(DbColumnDef column) {
        whereClause.whereIsNull(column);
        return this;
    }

    public DbDelete whereIsNotNull(DbColumnDef column) {
        whereClause.whereNotNull(column);
        return this;
    }

    public DbDelete whereGreaterThan(DbColumnDef column, Object value) {
        whereClause.whereGreaterThan(column, value);
        return this;
    }

    public DbDelete whereLessThan(DbColumnDef column, Object value) {
        whereClause.whereLessThan(column, value);
        return this;
    }

    /**
     * Returns the clause's DbViewBuilder rather than this, so calls chained after it go to that
     * builder.
     */
    public DbViewBuilder whereIn(DbColumnDef left, DbColumnDef right) {
        return whereClause.whereIn(left, right);
    }

    public DbDelete whereIn(DbColumnDef left, List<?> values) {
        whereClause.whereIn(left, values);
        return this;
    }

    public DbDelete whereEqualsJoin(Object... chain) {
        whereClause.whereEqualsJoin(chain);
        return this;
    }

    public int executeAndClose() throws DaoTransientException, DaoValueException {
        // Refuses to run with no filters, so the statement never deletes every row of the table;
        // the check comes before any SQL is built.
        if (whereClause.isEmpty()) {
            throw new IllegalArgumentException(
                    "No criteria for update to table: " + table.getTableName()
            );
        }
        StringBuilder builder = new StringBuilder();
        builder.append("DELETE FROM ").append(table.getTableName());
        whereClause.buildSqlWithWhere(connection.getContext(), builder, SqlNameResolver.NULL);

        JdbcStatement statement = null;
        try {
            statement = connection.parse(builder.toString());
            whereClause.prepare(statement);

            return statement.executeAndClose();

        } catch (JdbcException ex) {
            // rethrowChange converts the JdbcException into a DAO exception, which is thrown here.
            throw DaoUtil.rethrowChange(ex);
        } finally {
            // Runs on every path, so a statement that was parsed but failed during binding or
            // execution is still closed.
            JdbcStatement.close(statement);
        }
    }

}
