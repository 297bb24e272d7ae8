/*
 * Updates one mapped row by its key columns, setting every column that isUpdated accepts. The SQL
 * is built once in the constructor, and execute binds values per instance through
 * DbChangeCommand.prepareInput, which also applies inputOverrides. Both walk getColumns in two
 * passes, updated columns and then keys, so the placeholder order depends on that iteration order
 * being the same each time.
 */
package welmevia.shared.jdbc.orm;

import welmevia.shared.jdbc.exception.JdbcException;
import welmevia.shared.jdbc.internal.JdbcConnection;
import welmevia.shared.jdbc.internal.JdbcStatement;
import welmevia.shared.util.Separator;

import java.util.Map;

public class DbUpdateCommand extends DbChangeCommand {

    private final String sql;
    private final DbTableMapping mapping;

    public DbUpdateCommand(DbTableMapping mapping) {
        this.mapping = mapping;
        this.sql = buildSql(mapping);
    }

    /**
     * For example, with key id and updated columns name and qty, this builds "UPDATE t SET name =
     * ?, qty = ? WHERE id = ?".
     */
    private String buildSql(DbTableMapping mapping) {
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

    @Override
    public int execute(JdbcConnection connection, Object instance, Map<DbColumnMapping, Object> inputOverrides) throws JdbcException {
        JdbcStatement statement = connection.parse(sql);
        try {
            // Positions are 1-based and keep counting across both loops, so the key placeholders
            // follow the SET placeholders.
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
            // The statement is closed in finally even after executeAndClose, so it is released
            // when binding fails as well.
            statement.close();
        }
    }
}
