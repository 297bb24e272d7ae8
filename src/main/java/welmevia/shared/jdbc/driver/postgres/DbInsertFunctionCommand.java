/*
 * Generates the body of an insert function: sequenced columns first take their next sequence
 * value, then the inserted and sequenced columns are written with INSERT and the row count is
 * taken from GET DIAGNOSTICS. Inserted columns are IN arguments and generated columns OUT
 * arguments, so a generated column that is also inserted becomes INOUT. With
 * catchDuplicateException the insert runs in an inner block that turns a unique_violation into a
 * row count of 0.
 */
package welmevia.shared.jdbc.driver.postgres;

import welmevia.shared.jdbc.exception.JdbcException;
import welmevia.shared.jdbc.orm.DbColumnDef;
import welmevia.shared.jdbc.orm.DbTableMapping;
import welmevia.shared.util.Separator;

public class DbInsertFunctionCommand extends DbFunctionPostgresOrmAuto {
    private boolean catchDuplicateException;

    public DbInsertFunctionCommand(DbTableMapping mapping) throws JdbcException {
        this(mapping, false);
    }

    protected DbInsertFunctionCommand(DbTableMapping mapping, boolean catchDup) throws JdbcException {
        // Distinct action words keep the two variants under separate names, e.g. orders_insert_orm
        // and orders_insertOrIgnore_orm.
        super(mapping, "insert"+(catchDup?"OrIgnore":""));
        this.catchDuplicateException = catchDup;
    }

    protected boolean isInputArg(DbColumnDef column) {
        return isInserted.matches(column);
    }

    protected boolean isOutputArg(DbColumnDef column) {
        return column.isGenerated();
    }

    @Override
    protected void buildFunctionCore(StringBuilder definition) {
        Separator separator = new Separator(",");

        // Each sequence is named table_column_seq, the name Postgres gives a serial column's
        // sequence. A prefix is concatenated in front, e.g. prefix ORD on orders.id gives
        // 'ORD'||nextval('orders_id_seq'); the values go INTO the matching p_ arguments, which the
        // INSERT below then uses.
        if (hasSequenced.matches(mapping)) {
            definition.append("SELECT ");
            separator.reset();
            for (DbColumnDef column: mapping.getColumns()) {
                if (column.isSequenced()) {
                    definition.append(separator.getNext());

                    if (column.getPrefix() != null) {
                        definition.append("'").append(column.getPrefix()).append("'||");
                    }

                    definition.append(
                            String.format("nextval('%s_%s_seq')", mapping.getTableName(), column.getColumnName())
                    );
                }
            }

            definition.append(" INTO ");
            separator.reset();
            for (DbColumnDef column: mapping.getColumns()) {
                if (column.isSequenced()) {
                    definition.append(separator.getNext());
                    definition.append(String.format("p_%s", column.getColumnName()));
                }
            }


            definition.append(";\n");

        }


        // The inner BEGIN ... EXCEPTION block undoes only the insert on a duplicate key, so the
        // function still returns normally with p_row_count set to 0.
        if (catchDuplicateException) {
            definition.append("BEGIN\n");
        }
        
        definition.append("INSERT INTO ").append(mapping.getTableName()).append("(");
        separator.reset();
        for (DbColumnDef column: mapping.getColumns()) {
            // Sequenced columns are written even when not marked inserted, since their values come
            // from the nextval step above.
            if (isInserted.matches(column) || column.isSequenced()) {
                definition.append(separator.getNext());
                definition.append(column.getColumnName());
            }
        }

        definition.append(") VALUES (");
        separator.reset();
        for (DbColumnDef column: mapping.getColumns()) {
            if (isInserted.matches(column) || column.isSequenced()) {
                definition.append(separator.getNext());
                definition.append(String.format("p_%s", column.getColumnName()));
            }
        }

        definition.append(");\n");

        definition.append("GET DIAGNOSTICS p_row_count = ROW_COUNT;\n");

        if (catchDuplicateException) {
            definition.append("EXCEPTION WHEN unique_violation THEN\n");
            definition.append("  p_row_count := 0;\n");
            definition.append("END;");
        }
    }


}
