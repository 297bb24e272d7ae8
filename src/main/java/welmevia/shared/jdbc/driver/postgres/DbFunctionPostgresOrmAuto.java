/*
 * Generates and calls a per-table PL/pgSQL function that performs one ORM change and reports how
 * many rows it touched. initialize builds the JDBC call text and creates the function when pg_proc
 * has none of that name. execute then binds the instance's values, runs the call and copies output
 * values back onto the instance. Subclasses pick which columns are IN, OUT or INOUT arguments and
 * write the function body. The signature, the call placeholders and the bound positions all walk
 * mapping.getColumns() in the same order with the same predicates, so they stay aligned;
 * initialize must run before execute, since callSql stays null until then.
 */
package welmevia.shared.jdbc.driver.postgres;

import welmevia.shared.jdbc.exception.JdbcException;
import welmevia.shared.jdbc.exception.JdbcUnexpectedEffectException;
import welmevia.shared.jdbc.internal.JdbcCallableStatement;
import welmevia.shared.jdbc.internal.JdbcConnection;
import welmevia.shared.jdbc.internal.JdbcResultSet;
import welmevia.shared.jdbc.internal.JdbcStatement;
import welmevia.shared.jdbc.orm.DbChangeCommand;
import welmevia.shared.jdbc.orm.DbColumnDef;
import welmevia.shared.jdbc.orm.DbColumnMapping;
import welmevia.shared.jdbc.orm.DbTableMapping;
import welmevia.shared.predicate.Block;
import welmevia.shared.util.Closable;
import welmevia.shared.util.Retryer;
import welmevia.shared.util.Separator;
import welmevia.shared.util.StringUtil;
import welmevia.shared.util.TimeDelta;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class DbFunctionPostgresOrmAuto extends DbChangeCommand {
    @SuppressWarnings("unused")
    protected static final Logger log = Logger.getLogger(DbFunctionPostgresOrmAuto.class);

    /**
     * Action word put into the function name, so each subclass variant gets its own database
     * function.
     */
    private final String action;
    protected final DbTableMapping mapping;
    /**
     * JDBC escape call text built once by initialize and reused by every execute.
     */
    private String callSql;

    protected DbFunctionPostgresOrmAuto(final DbTableMapping mapping, String action) throws JdbcException {
        this.mapping = mapping;
        this.action = action;
    }

    /**
     * Must be called once before execute. An existing function with the generated name is used as
     * is, so a mapping change made after it was created is not written into the database here.
     */
    public void initialize(JdbcConnection connection) throws JdbcException {
        super.initialize(connection);

        callSql = buildCallSql(mapping);

        final String functionName = getFunctionName();
        if ( ! isFunctionPresent(connection, functionName)) {
            generateFunction(connection, functionName);
        }
    }

    /**
     * Runs createFunction through a Retryer named after the connection and function, given 4, a 1
     * ms TimeDelta and PostgresFunctionCacheException as its settings; if the Retryer kept an
     * exception, it is thrown from here through rethrow(JdbcException.class).
     */
    private void generateFunction(final JdbcConnection connection, final String functionName) throws JdbcException {
        String name = connection.toString()+", CREATE "+functionName;
        Retryer retryer = new Retryer(
                name, 4, new TimeDelta().addMills(1), PostgresFunctionCacheException.class,
                new Block() {
                    @Override
                    public void call() throws Exception {
                        createFunction(connection, functionName);
                    }
                }
        );
        if (retryer.hasException()) {
            throw retryer.rethrow(JdbcException.class);
        }
    }

    /**
     * Returns the row count the function reported; output columns are written to instance only
     * when mapResultsWhenRowCount accepts that count, and inputOverrides goes to prepareInput for
     * each input column.
     */
    public int execute(JdbcConnection connection, Object instance, Map<DbColumnMapping, Object> inputOverrides) throws JdbcException {
        return invokeFunction(connection, instance, inputOverrides);
    }

    /**
     * A column matching both predicates becomes a single INOUT argument occupying one position.
     */
    protected abstract boolean isInputArg(DbColumnDef column);

    protected abstract boolean isOutputArg(DbColumnDef column);

    /**
     * Appends the statements after BEGIN; it must assign p_row_count, because that OUT argument
     * becomes the result of execute.
     */
    protected abstract void buildFunctionCore(StringBuilder definition);

    private int invokeFunction(JdbcConnection connection, Object instance, Map<DbColumnMapping, Object> inputOverrideMap) throws JdbcException {
        JdbcCallableStatement statement = connection.parseCallable(callSql);
        try {
            // Positions are 1-based and advance once per argument column. Example: columns A
            // (input), B (input and output), C (neither) put A at 1, B at 2 and p_row_count at 3,
            // matching the call text '{ call f(?,?,?) }'.
            int pos = 0;
            Map<String,DbColumnMapping> generatedColumnMap = new HashMap<>(5);
            for (DbColumnMapping column: mapping.getColumns()) {
                boolean inputArg = isInputArg(column);
                boolean outputArg = isOutputArg(column);

                if (inputArg || outputArg) {
                    pos += 1;

                    if (inputArg) {
                        prepareInput(column, statement, pos, instance, inputOverrideMap);
                    }

                    if (outputArg) {
                        statement.prepareOutput(pos, column.getAdaptor(connection.getContext()), column.getColumnName());
                        // Keyed by the same column name given to prepareOutput, so the returned
                        // value map can be looked up with it below.
                        generatedColumnMap.put(column.getColumnName(), column);
                    }
                }
            }
            // The row count always follows the last column argument, mirroring the trailing OUT
            // p_row_count in the function signature.
            statement.prepareOutput(pos + 1, connection.getContext().getAdaptorManager().requireAdaptor(Integer.class), "p_row_count");


            Map<String, Object> values = statement.executeCallAndClose();
            int rowCount = (Integer) values.get("p_row_count");

            // With the default check, output values are copied only after a change of exactly one
            // row.
            if (mapResultsWhenRowCount(rowCount)) {
                for (String name : generatedColumnMap.keySet()) {
                    Object value = values.get(name);
                    DbColumnMapping column = generatedColumnMap.get(name);
                    column.setProperty(instance, value);
                }
            }

            return rowCount;
        } finally {
            statement.close();
        }
    }

    /**
     * Default rule: exactly one row or an exception. Example: a count of 0 throws with 'Expected
     * change in only one row, 0 changed'; 1 returns true.
     */
    protected boolean mapResultsWhenRowCount(int rowCount) throws JdbcUnexpectedEffectException {
        if (rowCount != 1) {
            throw new JdbcUnexpectedEffectException(
                    String.format("Expected change in only one row, %,d changed", rowCount)
            );
        }
        return true;
    }

    private boolean isFunctionPresent(JdbcConnection connection, String functionName) throws JdbcException {
        // Postgres stores unquoted identifiers in lower case, so orders_insertOrIgnore_orm is
        // looked up as orders_insertorignore_orm. When the part before the dot comes back empty,
        // the public schema is assumed; a table mapped as sales.orders gives schema sales and
        // function orders_update_orm.
        String schema = StringUtil.head(functionName, ".", false).toLowerCase();
        schema = schema.length() == 0 ? "public" : schema;

        String proc = StringUtil.tail(functionName, ".", true).toLowerCase();

        JdbcStatement statement = connection.parse(
                "SELECT * FROM pg_proc P "
                        + "INNER JOIN pg_namespace N ON P.pronamespace = N.oid "
                        + "WHERE N.nspname = ? AND P.proname = ?");
        JdbcResultSet resultSet = null;
        try {
            statement.bind(schema);
            statement.bind(proc);
            resultSet = statement.execute();
            // Any matching row counts as present; argument lists are not compared, so any function
            // with this name and schema passes the check.
            boolean found = resultSet.moveToNext();
            return found;
        } finally {
            Closable.Util.close(resultSet);
            statement.close();
        }
    }

    /**
     * Each argument is typed as table.column%TYPE, so it follows the column's declared type; OUT
     * p_row_count comes last, then the subclass body, then an optional read-back of generated
     * values.
     */
    private void createFunction(JdbcConnection connection, String functionName) throws JdbcException {
        StringBuilder definition = new StringBuilder();
        definition.append("CREATE OR REPLACE FUNCTION ").append(functionName).append("(\n");
        Separator separator = new Separator(", ");
        separator.reset();

        for (DbColumnDef column: mapping.getColumns()) {
            boolean isInput = isInputArg(column);
            boolean isOutput = isOutputArg(column);

            if (isInput || isOutput) {
                definition.append(separator.getNext());

                String prefix = "";
                if (isInput) {
                    // A column that is both input and output gets INOUT. Example: input column
                    // name of table orders writes 'IN p_name orders.name%TYPE', the doubled
                    // percent sign in the format producing a single one.
                    prefix += "IN";
                }
                if (isOutput) {
                    prefix += "OUT";
                }

                definition.append(String.format("%s p_%s %s.%s%%TYPE\n", prefix, column.getColumnName(), mapping.getTableName(), column.getColumnName()));
            }
        }

        // The separator adds a comma only if some column argument came before.
        definition.append(separator.getNext()).append("OUT p_row_count INTEGER) AS $$\n");

        definition.append("BEGIN\n");


        buildFunctionCore(definition);

        // Placed after the core, so p_row_count is already set; generated columns without a
        // sequence are selected by key into their OUT arguments, returning the values the database
        // stored for them.
        if (hasGeneratedNotSequenced.matches(mapping)) {
            definition.append("SELECT ");
            separator.reset();
            for (DbColumnDef column: mapping.getColumns()) {
                if (isGenerated.matches(column) && !column.isSequenced()) {
                    definition.append(separator.getNext());
                    definition.append(column.getColumnName());
                }
            }

            definition.append(" INTO ");
            separator.reset();
            for (DbColumnDef column: mapping.getColumns()) {
                if (column.isGenerated() && ! column.isSequenced()) {
                    definition.append(separator.getNext());
                    definition.append(String.format("p_%s", column.getColumnName()));
                }
            }

            definition.append(" FROM ").append(mapping.getTableName());

            definition.append(" WHERE ");
            // Every key column is matched to its p_ argument, joined with AND.
            separator = new Separator(" AND ");
            for (DbColumnDef column: mapping.getColumns()) {
                if (column.isKey()) {
                    definition.append(separator.getNext());

                    definition.append(column.getColumnName()).append(" = ");
                    definition.append(String.format("p_%s", column.getColumnName()));
                }
            }



            definition.append(";\n");
        }



        definition.append("END\n");
        definition.append("$$ LANGUAGE plpgsql;\n");

        // The DDL text is run once and its statement closed.
        connection.parseCallable(definition.toString()).executeAndClose();
    }

    /**
     * Builds '{ call name(?,...,?) }' with one placeholder per argument column plus one for
     * p_row_count; with no argument columns it is '{ call name(?) }'.
     */
    private String buildCallSql(final DbTableMapping mapping) {
        String fname = getFunctionName();
        StringBuilder caller = new StringBuilder();
        caller.append("{ call ").append(fname).append("(");
        Separator separator = new Separator(",");
        for (DbColumnDef column: mapping.getColumns()) {
            if (isInputArg(column) || isOutputArg(column)) {
                caller.append(separator.getNext());
                caller.append("?");
            }
        }

        caller.append(separator.getNext()).append("?) }");


        return caller.toString();
    }

    /**
     * Example: table orders with action update gives orders_update_orm.
     */
    private String getFunctionName() {
        return String.format("%s_%s_orm", mapping.getTableName(), action);
    }
}
