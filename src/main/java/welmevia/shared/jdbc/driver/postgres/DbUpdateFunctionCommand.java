/*
 * Generates an update function that sets each updated column from its p_ argument on the row
 * matched by all key columns, then records the row count. Key, version and updated columns are
 * inputs; generated columns without a sequence are outputs, which the base class reads back after
 * the update.
 */
package welmevia.shared.jdbc.driver.postgres;

import welmevia.shared.jdbc.exception.JdbcException;
import welmevia.shared.jdbc.orm.DbColumnDef;
import welmevia.shared.jdbc.orm.DbTableMapping;
import welmevia.shared.util.Separator;

public class DbUpdateFunctionCommand extends DbFunctionPostgresOrmAuto {
    public DbUpdateFunctionCommand(final DbTableMapping mapping) throws JdbcException {
        super(mapping, "update");
    }

    @Override
    protected boolean isInputArg(DbColumnDef columnDef) {
        return isUpdated.matches(columnDef) || columnDef.isKey() || columnDef.isVersion();
    }

    @Override
    protected boolean isOutputArg(DbColumnDef columnDef) {
        return isGenerated.matches(columnDef) && !columnDef.isSequenced();
    }

    @Override
    protected void buildFunctionCore(StringBuilder definition) {
        definition.append("UPDATE ").append(mapping.getTableName()).append(" SET ");

        Separator separator = new Separator(", ");
        for (DbColumnDef column: mapping.getColumns()) {
            if (isUpdated.matches(column)) {
                definition.append(separator.getNext());
                definition.append(column.getColumnName()).append(" = p_").append(column.getColumnName());
            }
        }

        definition.append(" WHERE ");
        // Because the base class accepts exactly one changed row, keys that match no row make
        // execute throw JdbcUnexpectedEffectException.
        separator = new Separator(" AND ");

        for (DbColumnDef column: mapping.getColumns()) {
            if (column.isKey()) {
                definition.append(separator.getNext());
                definition.append(column.getColumnName()).append(" = p_").append(column.getColumnName());
            }
        }

        definition.append(";\n");
        definition.append("GET DIAGNOSTICS p_row_count = ROW_COUNT;\n");
    }
}
