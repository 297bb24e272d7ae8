/*
 * Opens HSQLDB connections on demand from a connection spec, without pooling or tracking them.
 * Each openConnection call asks DriverManager for a new connection, wraps it in a JdbcConnection
 * that reports its close back here, and translates any SQLException through the context's
 * translator. Static factories build sources for an in-memory or a file database. shutdown sends
 * the database a shutdown command over a fresh connection.
 */
package welmevia.shared.jdbc.driver.hsql;

import welmevia.shared.collection.Maps;
import welmevia.shared.jdbc.exception.JdbcException;
import welmevia.shared.jdbc.internal.JdbcConnection;
import welmevia.shared.jdbc.internal.JdbcConnectionSource;
import welmevia.shared.jdbc.internal.JdbcContext;
import welmevia.shared.jdbc.internal.JdbcUsageSpec;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This a simple "logical" connection source that allows creating multiple
 * connections and associating them to a source.
 */
public class HsqlConnectionSource implements JdbcConnectionSource {

    private static final Logger log = Logger.getLogger(HsqlConnectionSource.class);

    static{
        // Loading the driver class lets DriverManager find it. If loading fails, the
        // RuntimeException makes class initialisation fail, so no source of this type can be
        // created.
        try {
            Class.forName("org.hsqldb.jdbcDriver").newInstance();
        } catch (Exception ex) {
            throw new RuntimeException("Unable to load Hsql DB Driver\n" + ex.getMessage());
        }
    }

    public static HsqlConnectionSource newEmbeddedInMemory(JdbcContext context, String name) {
        return new HsqlConnectionSource(context, newEmbeddedInMemory(name));
    }

    public static HsqlJdbcConnectionSpec newEmbeddedInMemory(String name) {
        return HsqlJdbcConnectionSpec.mem(name);
    }

    public static HsqlConnectionSource newEmbeddedFromFile(JdbcContext context, String path){
        return new HsqlConnectionSource(context, HsqlJdbcConnectionSpec.file(path));
    }

    private final JdbcContext context;
    private final HsqlJdbcConnectionSpec jdbcSpec;

    public HsqlConnectionSource(JdbcContext context, HsqlJdbcConnectionSpec spec) {
        this.context = context;
        this.jdbcSpec = spec;
    }

    @Override
    @NotNull
    public Map<String, List<JdbcConnection>> getOpenAll() {
        // Connections are not recorded anywhere, so there is nothing open to report.
        return Maps.empty();
    }

    @Override
    @Nullable
    public <T> T unwrap(@NotNull Class<T> type) {
        return null;
    }

    @Override
    public boolean getHasReadOnlyConnections() {
        return false;
    }

    @Override
    @NotNull
    public JdbcConnection openConnection(@NotNull String usage) throws JdbcException {
        return openConnection(usage, JdbcUsageSpec.READWRITE);
    }

    @Override
    public JdbcConnection openConnection(String usage, JdbcUsageSpec spec) throws JdbcException {
        try {
            // The URL is "jdbc:hsqldb:" followed by the spec value, with user sa and an empty
            // password. Every call gets a separate physical connection.
            Connection conn = DriverManager.getConnection("jdbc:hsqldb:" + jdbcSpec.getValue(), "sa", "");
            // withOnClose(this) routes the close to onConnectionClose below. The wrapper's
            // auto-commit flag copies the driver connection's current setting.
            return new JdbcConnection(context, conn, "hsqldb:"+jdbcSpec.getValue(), usage).withOnClose(this)
                    .withAutoCommit(conn.getAutoCommit());
        } catch (SQLException ex) {
            // Wired through HsqlDiContext, the translator is an HsqlExceptionTranslator, so HSQL
            // error codes become specific exception types.
            throw context.getTranslator().translate(ex, "getConnection");
        }
    }

    @Override
    public boolean onConnectionClose(@NotNull JdbcConnection jdbc, @NotNull Connection connection) {
        // Nothing is pooled here, so closing is left to the simple handler.
        return JdbcConnection.CloseHandler.SIMPLE.onConnectionClose(jdbc, connection);
    }

    @Override
    public JdbcContext getContext() {
        return context;
    }

    @Override
    public String getName() {
        return jdbcSpec.toString();
    }

    /**
     * A failure to open the connection or run the command is logged and swallowed. The finally
     * block still closes whatever connection was opened.
     */
    public void shutdown(){
        log.info("Shutting Down HSQL Connection Source: " + jdbcSpec);
        JdbcConnection connection = null;
        try {
            connection = openConnection("shutdown");
            connection.executeCommand("shutdown");
            connection.commit();
        } catch (JdbcException e) {
            log.error("Error shutting down", e);
            return;
        } finally {
            JdbcConnection.close(connection);
        }
    }

    @Override
    public String toString() {
        return getName();
    }
}
