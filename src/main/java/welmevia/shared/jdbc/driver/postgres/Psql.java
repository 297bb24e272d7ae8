/*
 * Runs the psql command-line client against the database described by a
 * PostgresJdbcConnectionSpec. The constructor builds the shared connection arguments once, and
 * runScript and createDb each start an ExecProcess from them. Each of them passes the password
 * through the PGPASSWORD environment variable rather than the command line and adds its own -f or
 * -c argument. A failed run becomes an IOException.
 */
package welmevia.shared.jdbc.driver.postgres;

import welmevia.shared.io.ExecProcess;
import welmevia.shared.io.IOExceptionWrapper;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class Psql {

    private final List<String> args;

    private final PostgresJdbcConnectionSpec spec;

    public Psql(String psqlCmd, PostgresJdbcConnectionSpec spec) {

        this.args = new LinkedList<>();

        this.spec = spec;

        this.args.add(psqlCmd);

        // Set db name
        this.args.add("-d");
        this.args.add(spec.getDbname());

        // Set host
        this.args.add("-h");
        this.args.add(spec.getHost());

        // Set port
        if (spec.getPort() > 0) {

            this.args.add("-p");
            this.args.add(String.valueOf(spec.getPort()));
        }

        // Set username
        this.args.add("-U");
        this.args.add(spec.getUsername());
    }

    public String runScript(String scriptFilePath) throws IOException {

        File file = new File(scriptFilePath);
        if (!file.exists()) {
            throw new IOException("Script File does not exists, \"" + scriptFilePath + "\"");
        }
        ExecProcess process = new ExecProcess(this.args);
        if (spec.getPassword() != null) process.setEnv("PGPASSWORD", spec.getPassword());
        // The script runs from its own directory, and -f gets the absolute path so it still
        // resolves from there.
        File workingDir = file.getParentFile();
        process.setWorkingDirectory(workingDir);

        // Output and error are merged, so the returned text holds both.
        process.setCaptureCombineOutputError();

        process.arg("-f").arg(file.getAbsolutePath());

        process.run();

        // A launch failure recorded as an exception is rethrown wrapped; otherwise the captured
        // error text goes into the message.
        if (!process.isSuccess()) {

            if (process.getException() != null) {

                throw new IOExceptionWrapper(process.getException());
            } else {

                throw new IOException("Command failed: " + process + "\n" + process.getCapturedErrorString());
            }
        }

        return process.getCapturedOutputString();
    }

    public PostgresJdbcConnectionSpec createDb(String name) throws IOException {

        ExecProcess process = new ExecProcess(this.args);
        if (spec.getPassword() != null) process.setEnv("PGPASSWORD", spec.getPassword());

        process.arg("-c").arg(String.format("CREATE DATABASE %s ENCODING 'UTF-8';", name));

        process.setCaptureOutput(true);
        process.setCaptureError(true);
        process.run();

        if (!process.isSuccess()) {

            if (process.getException() != null) {
                throw new IOExceptionWrapper(process.getException());
            }
            throw new IOException("Command failed: " + process + "\n" + process.getCapturedErrorString());
        }

        // Returns the spec for the new database, built by this spec's newDbName.
        return this.spec.newDbName(name);
    }

}
