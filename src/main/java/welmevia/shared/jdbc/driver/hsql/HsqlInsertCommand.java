/*
 * Inserts one mapped object into HSQLDB and, when the table has a sequenced key column, reads the
 * generated key back into the object. The insert SQL, the identity query and the identity column
 * are all worked out once in the constructor. Each execute call then parses the statement, binds
 * the inserted columns and runs it, and finally fetches the identity on the same connection.
 */
package welmevia.shared.jdbc.driver.hsql;

import welmevia.shared.jdbc.exception.JdbcException;
import welmevia.shared.jdbc.internal.JdbcConnection;
import welmevia.shared.jdbc.internal.JdbcStatement;
import welmevia.shared.jdbc.orm.DbChangeCommand;
import welmevia.shared.jdbc.orm.DbColumnMapping;
import welmevia.shared.jdbc.orm.DbInsertCommand;
import welmevia.shared.jdbc.orm.DbTableMapping;

import java.util.Map;

public class HsqlInsertCommand extends DbChangeCommand {

    private final DbTableMapping mapping;
    private final String sqlInsert;
    private final String sqlIdFetch;
    private final DbColumnMapping identityColumn;

    public HsqlInsertCommand(DbTableMapping mapping) throws IllegalArgumentException {
        this.mapping = mapping;
        this.sqlInsert = createSqlInsert(mapping);
        this.sqlIdFetch = createSqlIdFetch(mapping);
        this.identityColumn = findIdentityColumn(mapping);
    }

    public String createSqlInsert(DbTableMapping mapping) {
        return DbInsertCommand.buildInsertSql(mapping);
    }

    public String createSqlIdFetch(DbTableMapping mapping) {
        return "CALL IDENTITY()";
    }

    /**
     * Picks the one column that is both sequenced and a key. It returns null if there is none and
     * throws IllegalArgumentException if there are two, which makes construction fail.
     */
    public DbColumnMapping findIdentityColumn(DbTableMapping mapping) {
        DbColumnMapping found = null;
        for (DbColumnMapping column : mapping.getColumns()) {
            if (column.isSequenced() && column.isKey()) {
                if (found != null) {
                    throw new IllegalArgumentException("Only supports single key column, see" + mapping);
                }
                found = column;
            }
        }
        return found;
    }

    @Override
    public int execute(JdbcConnection connection, Object instance, Map<DbColumnMapping, Object> inputOverrides) throws JdbcException {
        int count;
        JdbcStatement statement = null;
        try {
            statement = connection.parse(sqlInsert);

            // pos counts only the columns that pass isInserted, so placeholders are numbered 1, 2,
            // and so on in mapping order. If the filter skips a leading id column, the next
            // inserted column binds to position 1.
            int pos = 0;
            for (DbColumnMapping column : mapping.getColumns()) {
                if (isInserted.matches(column)) {
                    ++pos;
                    prepareInput(column, statement, pos, instance, inputOverrides);
                }
            }

            //insert
            count = statement.executeUpdate();

            //get the new pk
            if (identityColumn != null) {
                // CALL IDENTITY() runs on the same connection right after the update. Its first
                // value is converted with the identity column's adaptor and written into the
                // instance's property.
                Object value = connection.select(sqlIdFetch).readFirstAndClose(identityColumn.getAdaptor(connection.getContext()));
                identityColumn.setProperty(instance, value);
            }

            return count;
        } finally {
            // Also runs when binding or the update throws, so the parsed statement is closed on
            // every path.
            JdbcStatement.close(statement);
        }
    }

}
