/*
 * Runs SQL script files through the psql command-line client. Each call builds a Psql helper from
 * the configured command and the target connection spec, then delegates to it. Scripts are
 * resolved under a fixed directory, and their output is logged at debug level and returned.
 */
package welmevia.shared.jdbc.driver.postgres;

import welmevia.shared.jdbc.internal.DbScriptProcessor;
import welmevia.shared.util.StringUtil;

import java.io.IOException;

import org.apache.log4j.Logger;

public class PostgresScriptProcessor implements DbScriptProcessor {

    static final protected Logger log = Logger.getLogger(PostgresScriptProcessor.class);

    private final String psqlCmd;
    private final String scriptPath;

    public PostgresScriptProcessor(String psqlCmd, String scriptPath) {
        this.psqlCmd = psqlCmd;
        this.scriptPath = scriptPath;
    }

    /**
     * Returns psql's output text for the script at scriptPath/filename.
     */
    @Override
    public String runScript(PostgresJdbcConnectionSpec spec, String filename) throws IOException {
        final String fullpath = StringUtil.combine(scriptPath, "/", filename);
        final Psql psql = new Psql(psqlCmd, spec);
        final String result = psql.runScript(fullpath);
        log.debug(String.format("Applied \"%s\" to %s%n%s", fullpath, spec, result));
        return result;
    }

    
    /**
     * Returns the connection spec that Psql produces for the newly created database.
     */
    public PostgresJdbcConnectionSpec createDb(PostgresJdbcConnectionSpec spec, String name) throws IOException {
        final Psql psql = new Psql(psqlCmd,spec);
        return psql.createDb(name);
    }


}
