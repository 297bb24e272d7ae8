/*
 * Supplies HSQLDB-specific behaviour to the ORM layer. Inserts go through HsqlInsertCommand so
 * that generated keys are read back, while updates use the generic update command.
 * Insert-or-ignore turns a duplicate-value failure into a zero count. HsqlDiContext creates this
 * flavor through its DbFlavor factory.
 */
package welmevia.shared.jdbc.driver.hsql;

import welmevia.shared.jdbc.adaptor.JdbcValueAdaptor;
import welmevia.shared.jdbc.exception.JdbcDuplicateValueException;
import welmevia.shared.jdbc.exception.JdbcException;
import welmevia.shared.jdbc.internal.JdbcConnection;
import welmevia.shared.jdbc.orm.DbChangeCommand;
import welmevia.shared.jdbc.orm.DbColumnDef;
import welmevia.shared.jdbc.orm.DbColumnMapping;
import welmevia.shared.jdbc.orm.DbFlavor;
import welmevia.shared.jdbc.orm.DbTableMapping;
import welmevia.shared.jdbc.orm.DbUpdateCommand;

import java.util.Map;

class HsqlDbFlavor implements DbFlavor {

    @Override
    public DbChangeCommand newInsertOneCommand(JdbcConnection connection, DbTableMapping mapping) {
        // HsqlInsertCommand's constructor throws IllegalArgumentException when the mapping has
        // more than one sequenced key column.
        return new HsqlInsertCommand(mapping);
    }

    @Override
    public DbChangeCommand newUpdateOneCommand(JdbcConnection connection, DbTableMapping mapping) {
        return new DbUpdateCommand(mapping);
    }

    @Override
    public DbChangeCommand newInsertOrIgnoreCommand(JdbcConnection connection, DbTableMapping mapping) {
        // A row whose key already exists is skipped and counts 0, as PostgreSQL's insert-or-ignore.
        return new HsqlInsertCommand(mapping) {
            @Override
            public int execute(JdbcConnection connection, Object instance, Map<DbColumnMapping, Object> inputOverrides) throws JdbcException {
                try {
                    return super.execute(connection, instance, inputOverrides);
                } catch (JdbcDuplicateValueException ex) {
                    // This relies on the translator mapping the driver's duplicate errors to
                    // JdbcDuplicateValueException. Any other JdbcException still propagates.
                    return 0;
                }
            }
        };
    }

    @Override
    public <T> T fetchSequenceNext(JdbcConnection connection, String sequenceName, JdbcValueAdaptor<T> adaptor) throws JdbcException {
        throw new UnsupportedOperationException("Not implemented, cannot fetch sequence " + sequenceName);
    }

    @Override
    public <T> T fetchSequenceNext(JdbcConnection connection, DbColumnDef sequencedColumn, JdbcValueAdaptor<T> adaptor) throws JdbcException {
        throw new UnsupportedOperationException("Not implemented, cannot fetch sequenced column next " + sequencedColumn);
    }

    @Override
    public final DbFlavor.SelectLimitType getSelectLimitType() {
        // The limit clause is placed after ORDER BY.
        return DbFlavor.SelectLimitType.AFTER_ORDER_BY;
    }

    @Override
    public String sqlDropTempTables(String tablename) {
        // The table name is joined into the statement verbatim, with no quoting.
        return String.format("DROP TABLE " + tablename);
    }

}
