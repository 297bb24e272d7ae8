/*
 * Converts a SQLException into a JdbcException, prefixing a description of the failed step.
 */
package welmevia.shared.jdbc.internal;

import welmevia.shared.jdbc.exception.JdbcException;

import java.sql.SQLException;

public interface JdbcExceptionTranslator {

    JdbcException translate(SQLException exception, String prefix);

}
