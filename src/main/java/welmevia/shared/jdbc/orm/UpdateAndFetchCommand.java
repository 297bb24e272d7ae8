/*
 * Updates a mapped row by its key columns, and when exactly one row changed, reads back the
 * generated non-sequenced columns by key and writes them onto the instance. Both SQL strings are
 * built once in the constructor. The fetch SQL stays empty when the mapping has no such columns,
 * which is what skips the read-back. Binding and reading rely on getColumns iterating in the same
 * order used when the SQL was built.
 */
package welmevia.shared.jdbc.orm;

import welmevia.shared.jdbc.exception.JdbcException;
import welmevia.shared.jdbc.internal.JdbcConnection;
import welmevia.shared.jdbc.internal.JdbcResultSet;
import welmevia.shared.jdbc.internal.JdbcStatement;
import welmevia.shared.util.Separator;

import java.util.Map;

public class UpdateAndFetchCommand extends DbChangeCommand {


    private final String updateSql;
    /**
     * Empty when the mapping has no generated non-sequenced columns; execute checks for this to
     * decide whether to fetch.
     */
    private final String fetchSql;
    private final DbTableMapping mapping;

    public UpdateAndFetchCommand(DbTableMapping mapping) {
        this.mapping = mapping;
        this.updateSql = buildUpdateSql(mapping);
        this.fetchSql = buildFetchSql(mapping);
    }

    /**
     * Builds the same statement as DbUpdateCommand: updated columns in SET, then key columns
     * joined with AND in WHERE.
     */
    private String buildUpdateSql(DbTableMapping mapping) {
        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE ");
        sql.append(mapping.getTableName());
        sql.append(" SET ");
        Separator separator = new Separator(", ");
        for (DbColumnDef columnDef : mapping.getColumns()) {

            if (isUpdated.matches(columnDef)) {
                sql.append(separator.getNext());
                sql.append(columnDef.getColumnName()).append(" = ?");
            }
        }
        sql.append(" WHERE ");
        separator = new Separator(" AND ");
        for (DbColumnDef columnDef : mapping.getColumns()) {
            if (columnDef.isKey()) {
                sql.append(separator.getNext());
                sql.append(columnDef.getColumnName()).append(" = ?");
            }
        }
        return sql.toString();
    }

    private String buildFetchSql(DbTableMapping mapping) {
        StringBuilder sql = new StringBuilder();

        // Fetch for non-sequenced generated only if there are ANY.
        if (hasGeneratedNotSequenced.matches(mapping)) {
            Separator separator = new Separator(", ");
            sql.append("SELECT ");
            separator.reset();
            for (DbColumnDef column : mapping.getColumns()) {
                // This filter must match the one in executeFetch, because result columns are read
                // back by position. For example, key id and generated updated_at give "SELECT
                // updated_at FROM t WHERE id = ?".
                if (isGenerated.matches(column) && !column.isSequenced()) {
                    sql.append(separator.getNext());
                    sql.append(column.getColumnName());
                }
            }

            sql.append(" FROM ").append(mapping.getTableName());

            sql.append(" WHERE ");
            separator = new Separator(" AND ");

            // The key placeholders are bound by executeFetch in the same column order.
            for (DbColumnDef column : mapping.getColumns()) {
                if (column.isKey()) {
                    sql.append(separator.getNext());
                    sql.append(column.getColumnName()).append(" = ");
                    sql.append("?");
                }
            }
        }
        return sql.toString();
    }

    @Override
    public int execute(JdbcConnection connection, Object instance, Map<DbColumnMapping, Object> inputOverrides) throws JdbcException {
        int count = executeUpdate(connection, instance, inputOverrides);

        // No changed row means there is nothing to read, and more than one changed row means the
        // keys did not pick a single row, so the fetch runs only when count is 1.
        if (count == 1 && !fetchSql.isEmpty()) {
            executeFetch(connection, instance, inputOverrides);
        }
        return count;
    }

    private int executeUpdate(JdbcConnection connection, Object instance, Map<DbColumnMapping, Object> inputOverrides) throws JdbcException {
        JdbcStatement statement = connection.parse(updateSql);
        try {
            // Positions are 1-based and continue from the SET values into the key values.
            int pos = 0;
            // Inputs
            for (DbColumnMapping column : mapping.getColumns()) {
                if (isUpdated.matches(column)) {
                    pos++;
                    prepareInput(column, statement, pos, instance, inputOverrides);
                }
            }
            for (DbColumnMapping column : mapping.getColumns()) {
                if (column.isKey()) {
                    pos++;
                    prepareInput(column, statement, pos, instance, inputOverrides);
                }
            }

            return statement.executeAndClose();
        } finally {
            statement.close();
        }
    }

    private void executeFetch(JdbcConnection connection, Object instance, Map<DbColumnMapping, Object> inputOverrides) throws JdbcException {

        JdbcStatement statement = connection.parse(fetchSql);
        try {
            // The fetch has only key placeholders, so its numbering starts again at 1.
            int pos = 0;
            for (DbColumnMapping column : mapping.getColumns()) {
                if (column.isKey()) {
                    pos++;
                    prepareInput(column, statement, pos, instance, inputOverrides);
                }
            }

            JdbcResultSet resultSet = statement.execute();

            // Reset so that result columns are read by 1-based position in the SELECT list order.
            pos = 0;
            for (DbColumnMapping column : mapping.getColumns()) {
                if (isGenerated.matches(column) && !column.isSequenced()) {
                    pos++;
                    // The column's adaptor from the connection context converts the raw value
                    // before it is stored.
                    Object value = resultSet.readValue(pos, column.getAdaptor(connection.getContext()));
                    // Writes the generated value onto the caller's instance, so after execute the
                    // object holds the values the database produced.
                    column.setProperty(instance, value);
                }
            }
        } finally {
            statement.close();
        }
    }
}
