/*
 * Captures what differs between database kinds for the mapping layer: building single-row insert,
 * update and insert-or-ignore commands for a table, fetching the next sequence value by sequence
 * name or by sequenced column, placing a select limit, and producing the SQL that drops temporary
 * tables.
 */
package welmevia.shared.jdbc.orm;

import welmevia.shared.jdbc.adaptor.JdbcValueAdaptor;
import welmevia.shared.jdbc.exception.JdbcException;
import welmevia.shared.jdbc.internal.JdbcConnection;

public interface DbFlavor {

    public DbChangeCommand newInsertOneCommand(JdbcConnection connection,
            DbTableMapping table) throws JdbcException;

    public DbChangeCommand newUpdateOneCommand(JdbcConnection connection,
            DbTableMapping table) throws JdbcException;

    public DbChangeCommand newInsertOrIgnoreCommand(JdbcConnection connection,
            DbTableMapping table) throws JdbcException;

    public <T> T fetchSequenceNext(JdbcConnection connection, String sequenceName,
            JdbcValueAdaptor<T> adaptor) throws JdbcException;

    public <T> T fetchSequenceNext(JdbcConnection connection,
            DbColumnDef sequencedColumn, JdbcValueAdaptor<T> adaptor) throws JdbcException;

    /**
     * Choices for where a row limit is applied: two SQL positions, or IN_MEMORY.
     */
    public static enum SelectLimitType {
        AFTER_SELECT,
        AFTER_ORDER_BY,
        IN_MEMORY;
    }

    public SelectLimitType getSelectLimitType();

    public String sqlDropTempTables(String tablename);

    /**
     * No-op flavor: every command factory and both sequence fetches return null, so callers must
     * handle having no command or value; the limit goes after ORDER BY and the drop SQL is an
     * empty string.
     */
    public static final DbFlavor NULL = new DbFlavor() {
        @Override
        public <T> T fetchSequenceNext(JdbcConnection connection, String sequenceName, JdbcValueAdaptor<T> adaptor) throws JdbcException {
            return null;
        }

        @Override
        public <T> T fetchSequenceNext(JdbcConnection connection, DbColumnDef sequencedColumn,
                JdbcValueAdaptor<T> adaptor)
                throws JdbcException {
            return null;
        }

        @Override
        public DbChangeCommand newInsertOneCommand(JdbcConnection connection, DbTableMapping table)
                throws JdbcException {
            return null;
        }

        @Override
        public DbChangeCommand newUpdateOneCommand(JdbcConnection connection, DbTableMapping table)
                throws JdbcException {
            return null;
        }

        @Override
        public SelectLimitType getSelectLimitType() {
            return SelectLimitType.AFTER_ORDER_BY;
        }

        @Override
        public String sqlDropTempTables(String tablename) {
            return "";
        }

        @Override
        public DbChangeCommand newInsertOrIgnoreCommand(JdbcConnection connection, DbTableMapping table) throws JdbcException {
            return null;
        }
    };
}
