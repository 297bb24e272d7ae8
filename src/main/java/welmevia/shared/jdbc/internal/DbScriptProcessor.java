/*
 * Runs a script at a path against a Postgres connection spec, returning text.
 */
package welmevia.shared.jdbc.internal;

import welmevia.shared.jdbc.driver.postgres.PostgresJdbcConnectionSpec;

import java.io.IOException;

public interface DbScriptProcessor {
    String runScript(PostgresJdbcConnectionSpec spec, String path) throws IOException;
}
