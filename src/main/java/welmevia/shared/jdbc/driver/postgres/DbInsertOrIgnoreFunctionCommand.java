/*
 * Inserts a row but treats a duplicate key as no change: the generated function reports 0 rows
 * instead of failing, and output values reach the instance only when a row was inserted, with no
 * exception for 0.
 */
package welmevia.shared.jdbc.driver.postgres;

import welmevia.shared.jdbc.exception.JdbcException;
import welmevia.shared.jdbc.exception.JdbcUnexpectedEffectException;
import welmevia.shared.jdbc.internal.JdbcConnection;
import welmevia.shared.jdbc.orm.DbTableMapping;

@SuppressWarnings("UnusedDeclaration")
public class DbInsertOrIgnoreFunctionCommand extends DbInsertFunctionCommand {

    public DbInsertOrIgnoreFunctionCommand(JdbcConnection connection, DbTableMapping mapping) throws JdbcException {
        super(mapping, true);
    }

    @Override
    protected boolean mapResultsWhenRowCount(int rowCount) throws JdbcUnexpectedEffectException {
        return rowCount > 0;
    }
}
