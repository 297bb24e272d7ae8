/*
 * Supplies PostgreSQL-specific SQL behaviour to the ORM layer. It hands out insert, update and
 * insert-or-ignore commands, reads the next value of a sequence with SELECT nextVal, and reports
 * where the row limit goes and how temporary tables are dropped. The column-based sequence lookup
 * derives the sequence name from the table and column, then reuses the name-based query.
 */
package welmevia.shared.jdbc.driver.postgres;

import welmevia.shared.jdbc.adaptor.JdbcValueAdaptor;
import welmevia.shared.jdbc.exception.JdbcException;
import welmevia.shared.jdbc.internal.JdbcConnection;
import welmevia.shared.jdbc.internal.JdbcResultSet;
import welmevia.shared.jdbc.orm.DbChangeCommand;
import welmevia.shared.jdbc.orm.DbColumnDef;
import welmevia.shared.jdbc.orm.DbFlavor;
import welmevia.shared.jdbc.orm.DbTableMapping;

public class PostgresDbFlavor implements DbFlavor {

    @Override
    public DbChangeCommand newInsertOneCommand(JdbcConnection connection, DbTableMapping mapping) throws JdbcException {
        return new PostgresInsertCommand(mapping);
    }

    @Override
    public DbChangeCommand newUpdateOneCommand(JdbcConnection connection, DbTableMapping mapping) throws JdbcException {
        return new PostgresUpdateCommand(mapping);
    }

    /**
     * Unlike the insert and update commands, this one receives the connection as well as the
     * mapping.
     */
    @Override
    public DbChangeCommand newInsertOrIgnoreCommand(JdbcConnection connection, DbTableMapping mapping) throws JdbcException {
        return new DbInsertOrIgnoreFunctionCommand(connection, mapping);
    }

    /**
     * Runs a one-row query, moves to its first row and reads column 1 through the supplied
     * adaptor. The result set is closed in finally even if parsing, execution or reading fails.
     * Doubling quotes turns o'x into o''x, so the name stays one SQL literal.
     */
    @Override
    public <T> T fetchSequenceNext(JdbcConnection connection, String sequenceName, JdbcValueAdaptor<T> adaptor) throws JdbcException {
        // the name is embedded in a string literal, so single quotes are doubled
        final String quotedName = sequenceName == null ? null : sequenceName.replace("'", "''");
        String sql = String.format("SELECT nextVal('%s')", quotedName);
        JdbcResultSet resultSet = null;
        try {
            resultSet = connection.parse(sql).executeToResult();
            resultSet.moveToNext();
            return resultSet.readValue(1, adaptor);
        } finally {
            JdbcResultSet.close(resultSet);
        }
    }

    @Override
    public <T> T fetchSequenceNext(JdbcConnection connection, DbColumnDef sequencedColumn, JdbcValueAdaptor<T> adaptor) throws JdbcException {
        final String sequenceName = generateSequenceName(sequencedColumn);
        return fetchSequenceNext(connection, sequenceName, adaptor);
    }

    /**
     * Follows PostgreSQL's table_column_seq naming for serial columns; for example, table orders
     * and column id give orders_id_seq.
     */
    static public String generateSequenceName(DbColumnDef sequencedColumn) {
        return sequencedColumn.getTable().getTableName() + "_" + sequencedColumn.getColumnName() + "_seq";
    }

    @Override
    public SelectLimitType getSelectLimitType() {
        return SelectLimitType.AFTER_ORDER_BY;
    }

    /**
     * Ignores the table name, because DISCARD TEMP drops every temporary table of the session at
     * once.
     */
    @Override
    public String sqlDropTempTables(String tablename) {
        return "DISCARD TEMP";
    }

}
