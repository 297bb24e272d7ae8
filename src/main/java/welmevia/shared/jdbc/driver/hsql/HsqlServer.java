/*
 * Wraps an HSQLDB network server for one database, held at database slot 0 and given as "mem:" or
 * "file:" followed by the path.
 */
package welmevia.shared.jdbc.driver.hsql;

import org.hsqldb.Server;

public class HsqlServer {
    private final Server server;

    public enum Type {
        MEM, FILE
    }

    public HsqlServer(Type type, String pathToFile) {
        this.server = new Server();

        String typeStr = type.toString().toLowerCase();
        String jdbcUrl = String.format("%s:%s", typeStr, pathToFile);

        this.server.setDatabasePath(0, jdbcUrl);
        // Keeps the server's shutdown from exiting the JVM.
        this.server.setNoSystemExit(true);
    }

    public void start(){
        this.server.start();
    }

}
