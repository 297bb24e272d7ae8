/*
 * Single-row INSERT for a mapped table. The constructor builds the SQL once from the columns that
 * pass isInserted and collects the generated, sequenced and version columns, whose values come
 * back as generated keys. execute binds each inserted column in the same column order used for the
 * SQL, runs the update, then copies each returned key into the instance's property. All fields are
 * final, so one instance can run many times.
 */
package welmevia.shared.jdbc.orm;

import welmevia.shared.jdbc.adaptor.JdbcValueAdaptor;
import welmevia.shared.jdbc.exception.JdbcException;
import welmevia.shared.jdbc.internal.JdbcConnection;
import welmevia.shared.jdbc.internal.JdbcContext;
import welmevia.shared.jdbc.internal.JdbcStatement;
import welmevia.shared.util.Closable;
import welmevia.shared.util.Separator;

import java.util.HashMap;
import java.util.Map;

public class DbInsertCommand extends DbChangeCommand {

    private final DbTableMapping mapping;
    private final String sql;
    private final String[] generatedColumnNames;
    private final JdbcValueAdaptor[] generatedColumnAdaptors;
    private final Map<String, DbColumnMapping> generatedColumnMap;

    public DbInsertCommand(JdbcContext context, DbTableMapping mapping) {
        this.mapping = mapping;
        this.sql = buildInsertSql(mapping);
        this.generatedColumnMap = buildGeneratedColumnMap(mapping);
        // Names come from a HashMap key set, so their order is unspecified; the adaptor array is
        // filled by index from this same array, and execute reads returned keys by the same index.
        this.generatedColumnNames = generatedColumnMap.keySet().toArray(new String[generatedColumnMap.size()]);
        this.generatedColumnAdaptors = new JdbcValueAdaptor[generatedColumnNames.length];
        for (int i = 0; i < generatedColumnNames.length; i++) {
            this.generatedColumnAdaptors[i] = generatedColumnMap.get(generatedColumnNames[i]).getAdaptor(context);
        }
    }

    /**
     * Example: columns id (generated), name, and version (version) give INSERT INTO t (name)
     * VALUES (?). The column list and the placeholders use the same isInserted filter, so their
     * counts match.
     */
    public static String buildInsertSql(DbTableMapping mapping) {
        StringBuilder sql = new StringBuilder();
        sql.append("INSERT INTO ").append(mapping.getTableName()).append(" (");

        Separator separator = new Separator(",");
        separator.reset();
        for (DbColumnDef columnDef : mapping.getColumns()) {
            if (!isInserted.matches(columnDef)) {
                continue;
            }
            sql.append(separator.getNext());
            sql.append(columnDef.getColumnName());
        }
        sql.append(") VALUES (");
        // Reset again so the placeholder list is separated the same way as the column list.
        separator.reset();
        for (DbColumnDef columnDef : mapping.getColumns()) {
            if (!isInserted.matches(columnDef)) {
                continue;
            }
            sql.append(separator.getNext());
            sql.append('?');
        }
        sql.append(")");
        return sql.toString();
    }

    /**
     * Keyed by plain column name.
     */
    private Map<String, DbColumnMapping> buildGeneratedColumnMap(DbTableMapping mapping) {
        Map<String, DbColumnMapping> generatedColumnMap = new HashMap<String, DbColumnMapping>(5);

        for (DbColumnMapping column : mapping.getColumns()) {
            if (isGenerated.matches(column)) {
                generatedColumnMap.put(column.getColumnName(), column);
            }
        }
        return generatedColumnMap;
    }

    @Override
    public int execute(JdbcConnection connection,
            Object instance,
            Map<DbColumnMapping, Object> inputOverrides)
            throws JdbcException {

        JdbcStatement statement = null;
        try {
            // With generated columns, the statement is parsed asking for those keys back;
            // otherwise a plain parse is enough.
            if (generatedColumnNames.length > 0) {
                statement = connection.parseInsert(sql, generatedColumnNames);
            } else {
                statement = connection.parse(sql);
            }
            int pos = 0;
            for (DbColumnMapping column : mapping.getColumns()) {
                if (isInserted.matches(column)) {
                    // Incremented before use, so the first inserted column binds at 1; this loop
                    // walks getColumns with the same filter as buildInsertSql, so each value lands
                    // on its matching placeholder.
                    pos++;
                    prepareInput(column, statement, pos, instance, inputOverrides);
                }
            }
            int count = statement.executeUpdate();
            if (generatedColumnNames.length > 0) {
                // values[i] is taken as the key for generatedColumnNames[i], read with the adaptor
                // at that index.
                Object[] values = statement.fetchGeneratedKeys(generatedColumnAdaptors);
                for (int i = 0; i < generatedColumnNames.length; i++) {
                    String name = generatedColumnNames[i];
                    Object value = values[i];
                    DbColumnMapping column = generatedColumnMap.get(name);
                    // Version columns are written back too, so the instance holds the values the
                    // database assigned.
                    column.setProperty(instance, value);
                }
            }
            return count;
        } finally {
            // Closes the statement whether execution succeeded or threw.
            Closable.Util.close(statement);
        }
    }

}
