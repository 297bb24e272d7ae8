/*
 * Wraps a JDBC connection, creating and tracking its statements, keeping its auto-commit and error
 * state, and handling close. Each instance joins the static OPEN set when built and leaves it only
 * when close actually takes place. A shared timer scans OPEN and logs a warning, with each open
 * statement, for any connection not marked long-running that is older than LONG_RUNNING_TIMEOUT.
 * Statements made by parse, parseInsert and parseCallable are added to openStatements and taken
 * out again through releaseStatement. SQL errors go through translate, which marks transactional
 * connections as failed until commit or rollback.
 */
package welmevia.shared.jdbc.internal;

import welmevia.shared.collection.CollectionUtil;
import welmevia.shared.collection.ConcurrentHashSet;
import welmevia.shared.collection.Lists;
import welmevia.shared.collection.stats.DStat;
import welmevia.shared.collection.stats.StringToDStatTimeDeltaMap;
import welmevia.shared.concurrent.RunTask;
import welmevia.shared.concurrent.ScheduledExecutor;
import welmevia.shared.jdbc.exception.JdbcException;
import welmevia.shared.util.Closable;
import welmevia.shared.util.FatalException;
import welmevia.shared.util.TimeDelta;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class JdbcConnection implements Closable, JdbcStatementFactory {

    public static void rollback(JdbcConnection connection) {
        if (connection != null) {
            connection.rollback();
        }
    }

    /**
     * Null-tolerant close; executeChange relies on it when parse threw and the statement is still
     * null.
     */
    public static void close(Closable connection) {
        if (connection != null) {
            connection.close();
        }
    }

    /**
     * Any SQLException from closing is ignored.
     */
    public static void close(Connection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
            }
        }
    }

    protected static final Logger log = Logger.getLogger(JdbcConnection.class);

    /**
     * Decides what closing means for the raw connection. When it returns false, close leaves this
     * object open and registered, so a pooling handler can keep the connection.
     */
    public static interface CloseHandler {
        static public final CloseHandler SIMPLE = new CloseHandler() {
            @Override
            public boolean onConnectionClose(@NotNull JdbcConnection jdbc, @NotNull Connection connection) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    // The SQLException is wrapped unchecked because onConnectionClose declares no
                    // checked exception.
                    throw new RuntimeException(e);
                }
                return true; // Yes, it closed
            }
        };

        /**
         * During close at any time, does something with the 'connection'.
         * 
         * @return true if the close actually occurred, false to perform some-other-action, e.g. pool
         *         stuff.
         */
        boolean onConnectionClose(@NotNull JdbcConnection jdbc, @NotNull Connection connection);
    }

    /**
     * Global switch, read on each execute, that decides whether executed SQL is appended to each
     * connection's history.
     */
    public static volatile boolean HISTORY_ENABLED = false;

    public static final List<DStat<TimeDelta, JdbcConnectionHistory>> getConnectionStats() {
        return Lists.empty();
    }

    /**
     * Timing samples keyed by the usage string, one added per connection at close, holding its age
     * and its history.
     */
    private static final StringToDStatTimeDeltaMap<JdbcConnectionHistory> usageToTimeStat = new StringToDStatTimeDeltaMap<JdbcConnectionHistory>(
            10);

    /**
     * Registry of live connections that the timer scans; it allows concurrent iteration while
     * connections are added and removed.
     */
    public static final ConcurrentHashSet<JdbcConnection> OPEN = new ConcurrentHashSet<JdbcConnection>();

    public static final TimeDelta LONG_RUNNING_TIMEOUT = TimeDelta.minutes(30);
    private static final ScheduledExecutor timer;

    static {
        timer = new ScheduledExecutor("jdbc-timer", 1);
        final TimeDelta delta = LONG_RUNNING_TIMEOUT;
        // Runs every 30 minutes and warns about each connection older than 30 minutes. For
        // example, a connection opened 45 minutes ago that is not long-running is logged with each
        // open statement's debug text, and it is logged again on every later pass while it stays
        // open.
        timer.executeEvery(delta, new RunTask() {
            @Override
            public void run() {
                for (JdbcConnection connection : OPEN) {
                    if (!connection.isLongRunning() && delta.isLessThan(connection.getAge())) {
                        StringBuilder message = new StringBuilder();
                        message.append(String.format("Connection %s has run for %s", connection, connection.getAge()));
                        Collection<JdbcStatement> openStatements = connection.getOpenStatements();
                        if (openStatements.size() > 0)
                            connection.getOpenStatements().forEach(
                                    jdbcStatement -> message.append("\n  ").append(jdbcStatement.toDebugString()));
                        else
                            message.append("\n  (no open statements)");
                        log.warn(message);
                    }
                }
            }
        });
    }

    private final String name;
    /**
     * Wall-clock milliseconds at construction; cleared on close after the usage sample has been
     * recorded.
     */
    private Long timeWhenOpened;
    private final String usage;
    private Connection connection;
    private final JdbcContext parentContext;
    /**
     * A child of the given context whose translator routes back through translate, so statement
     * errors also set hasException.
     */
    private final JdbcContext context;
    private JdbcConnectionHistory history = new JdbcConnectionHistory();

    /**
     * Guarded by synchronizing on the set itself; insertion order means close shuts statements in
     * the order they were created.
     */
    private final Set<JdbcStatement> openStatements = new LinkedHashSet<JdbcStatement>(10);
    /**
     * A running total of statements created, never lowered when statements are released.
     */
    private int statementOpenedCount;
    private volatile boolean closed = false;
    /**
     * Tracked locally rather than read from the driver. withAutoCommit only records the flag, so
     * it must match the driver's real setting, or setAutoCommit may skip a needed driver call.
     */
    private boolean autoCommitEnabled;
    /**
     * Set by translate while transactional and cleared by a successful commit or rollback.
     */
    private boolean hasException = false;
    private boolean isLongRunning = false;

    CloseHandler closeHandler = CloseHandler.SIMPLE;

    public JdbcConnection(final JdbcContext context, Connection connection, String name, String usage) {
        parentContext = context;
        this.connection = connection;
        this.name = name;
        this.usage = usage;
        log.debug("JdbcConnection(" + name + "): Opened");
        this.timeWhenOpened = System.currentTimeMillis();
        // The anonymous translator calls this connection's translate, which in turn uses
        // parentContext's translator, so errors are not routed back into this context's own
        // translator.
        this.context = new JdbcContext(context, new JdbcExceptionTranslator() {
            @Override
            public JdbcException translate(SQLException ex, String message) {
                return JdbcConnection.this.translate(ex, message);
            }
        });
        OPEN.add(this);
    }

    public JdbcConnection withOnClose(CloseHandler onClose) {
        this.closeHandler = onClose;
        return this;
    }

    public JdbcConnection withAutoCommit(boolean enabled) {
        this.autoCommitEnabled = enabled;
        return this;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Synchronized and idempotent once closed. If the handler returns false, nothing else changes,
     * and a later close asks the handler again.
     */
    public synchronized void close() {
        if (closed)
            return;
        boolean closing = closeHandler.onConnectionClose(this, connection);
        if (closing) {
            closed = true;
            log.debug(toString() + ": Closing Connection");
            // Statements are closed from a copy so that openStatements may change while they
            // close.
            List<JdbcStatement> statements = CollectionUtil.syncCopy(openStatements);
            for (JdbcStatement statement : statements) {
                statement.close();
            }
            // The sample is recorded before timeWhenOpened and history are cleared, because getAge
            // and the history still need them.
            usageToTimeStat.addSample(usage, getAge(), history);
            timeWhenOpened = null;
            connection = null;
            history = null;
            OPEN.remove(this);
        }
    }

    /**
     * Throws if the statement is not registered, so releasing the same statement twice fails on
     * the second call.
     */
    public void releaseStatement(JdbcStatement statement) {
        synchronized (openStatements) {
            boolean found = openStatements.remove(statement);
            if (!found) {
                throw new IllegalStateException(String.format(
                        "Statement(%s) not in Connection(%s)'s open statement set!", statement, this));
            }
        }
    }

    /**
     * Works on a snapshot, so statements released while it runs do not disturb the loop.
     */
    public void interrupt() {
        for (JdbcStatement statement : getOpenStatements()) {
            statement.interrupt();
        }
    }

    /**
     * Closes a connection that was never closed; the warning shows where close was missed.
     */
    @Override
    public void finalize() throws Throwable {
        if (!closed) {
            log.warn(this + " closing in finalize!");
            close();
        }
        super.finalize();
    }

    public JdbcConnection setLongRunning(boolean enabled) {
        isLongRunning = enabled;
        return this;
    }

    /**
     * Returns the previous read-only state. Driver errors become FatalException and do not pass
     * through translate, so hasException is unchanged.
     */
    public boolean setReadOnly(boolean enabled) {
        try {
            boolean was = connection.isReadOnly();
            connection.setReadOnly(enabled);
            return was;
        } catch (SQLException ex) {
            throw new FatalException(ex);
        }
    }

    public JdbcConnection withReadOnly(boolean enabled) {
        setReadOnly(enabled);
        return this;
    }

    public boolean isReadOnly() {
        try {
            return connection.isReadOnly();
        } catch (SQLException ex) {
            throw new FatalException(ex);
        }
    }

    public boolean isLongRunning() {
        return isLongRunning;
    }

    public JdbcMetadata getMetadata() throws JdbcException {
        try {
            return new JdbcMetadata(connection.getMetaData());
        } catch (SQLException ex) {
            throw translate(ex, "getMetadata()");
        }
    }

    /**
     * Translates through parentContext, since this connection's own context translator calls this
     * method again and would recurse.
     */
    private JdbcException translate(SQLException ex, String label) {
        // Any exception invalidates a transaction session require an (autosave), rollback
        // or close.
        if (isTransactional())
            hasException = true;
        return parentContext.getTranslator().translate(ex, label);
    }

    public @NotNull JdbcContext getContext() {
        return context;
    }

    public String getUsage() {
        return usage;
    }

    /**
     * The driver is called only when the value changes, and the local flag is updated only after
     * that call succeeds.
     */
    public JdbcConnection setAutoCommit(boolean enable) throws JdbcException {
        try {
            if (enable != autoCommitEnabled)
                connection.setAutoCommit(enable);
            autoCommitEnabled = enable;
            return this;
        } catch (SQLException ex) {
            throw translate(ex, "setAutoCommit(" + enable + ")");
        }
    }

    /**
     * Transactional means auto-commit off: setTransactional(true) calls setAutoCommit(false).
     */
    public JdbcConnection setTransactional(boolean enabled) throws JdbcException {
        return setAutoCommit(!enabled);
    }

    public boolean isAutoCommitEnabled() {
        return autoCommitEnabled;
    }

    public boolean isTransactional() {
        return !isAutoCommitEnabled();
    }

    public boolean hasException() {
        return hasException;
    }

    public int getStatementsOpenedCount() {
        return statementOpenedCount;
    }

    public Connection getConnection() {
        return connection;
    }

    /**
     * The count is incremented outside the lock; only the set itself is synchronized.
     */
    private JdbcStatement _createStatement(String sql, PreparedStatement statement) {
        JdbcStatement jStatement = new JdbcStatement(this, sql, statement, context);
        statementOpenedCount++;
        synchronized (openStatements) {
            openStatements.add(jStatement);
        }
        return jStatement;
    }

    private JdbcCallableStatement _createCallableStatement(String sql, CallableStatement statement) {
        JdbcCallableStatement jStatement = new JdbcCallableStatement(this, sql, statement, context);
        statementOpenedCount++;
        synchronized (openStatements) {
            openStatements.add(jStatement);
        }
        return jStatement;
    }

    public JdbcStatement parse(String sql) throws JdbcException {
        try {
            log.debug(toString() + ": Parsing: " + sql);
            PreparedStatement statement = connection.prepareStatement(sql);
            return _createStatement(sql, statement);
        } catch (SQLException ex) {
            // Unlike parseInsert and parseCallable, the error label here puts the connection's
            // text in front of the SQL.
            throw translate(ex, toString() + ":" + sql);
        }
    }

    public JdbcStatement parseInsert(String sql, String[] columnReturnedOnInsert) throws JdbcException {
        try {
            log.debug(toString() + ": ParsingInsert: " + sql);
            // The named columns are the ones the driver is asked to return as generated keys after
            // the insert.
            PreparedStatement statement = connection.prepareStatement(sql, columnReturnedOnInsert);
            return _createStatement(sql, statement);
        } catch (SQLException ex) {
            throw translate(ex, sql);
        }
    }

    public <T> T executeToValue(String sql, Class<T> type) throws JdbcException {
        // Reads the first row as the requested type and closes the result set.
        JdbcResultSet resultSet = parse(sql).executeToResult();
        return resultSet.readFirstAndClose(type);
    }

    public int executeCommand(String sql) throws JdbcException {
        return parse(sql).executeAndClose();
    }

    /**
     * Binds the values in the order given, then closes the statement again in finally, so it is
     * closed even when binding or execution throws.
     */
    public int executeChange(String sql, Object... values) throws JdbcException {
        JdbcStatement statement = null;
        try {
            statement = parse(sql);
            for (Object value : values)
                statement.bind(value);
            return statement.executeAndClose();
        } finally {
            close(statement);
        }
    }

    public JdbcCallableStatement parseCallable(String sql) throws JdbcException {
        try {
            log.debug(toString() + ": ParsingCall: " + sql);
            CallableStatement statement = connection.prepareCall(sql);
            return _createCallableStatement(sql, statement);
        } catch (SQLException ex) {
            throw translate(ex, sql);
        }
    }

    /**
     * Parse for performing changes, results are manipulated in batches.
     * 
     * @param batchSize
     *            Number of changes to perform before executing the statement, maximum of batchSize.
     *            Zero or negative number executes each change directly.
     * @throws JdbcException
     */
    public JdbcChangeStatement parseChange(String sql, int batchSize) throws JdbcException {
        JdbcStatement statement = parse(sql);
        if (batchSize > 0)
            return new JdbcChangeBatchedStatement(statement, batchSize);
        else
            return new JdbcChangeDirectStatement(statement);
    }

    /**
     * A copy made under the lock, so callers can iterate it while statements are opened or
     * released.
     */
    public Collection<JdbcStatement> getOpenStatements() {
        synchronized (openStatements) {
            return new ArrayList<JdbcStatement>(openStatements);
        }
    }

    public JdbcConnectionHistory getHistory() {
        return history;
    }

    @Override
    public void onAfterExecute(JdbcStatement statement, Integer count, long startTime) {
        if (log.isDebugEnabled())
            log.debug(statement.toSqlDebug());
        if (HISTORY_ENABLED)
            history.add(statement.toSqlDebug(), count, startTime);
    }

    /**
     * Does nothing once close has cleared the connection. In auto-commit mode it only logs, but it
     * still clears hasException.
     */
    public void commit() throws JdbcException {
        if (connection == null)
            return;
        try {
            if (isAutoCommitEnabled())
                log.debug(toString() + ": Commit Skipping (autocommit enabled)");
            else {
                log.debug(toString() + ": Commit");
                connection.commit();
            }
            hasException = false;
        } catch (SQLException ex) {
            throw translate(ex, "Unable to commit");
        }
    }

    /**
     * Never throws. A failed rollback is translated with the parent translator, which leaves
     * hasException untouched, and logged; because the reset comes after the driver call,
     * hasException stays set after a failure.
     */
    public void rollback() {
        if (connection == null)
            return;
        try {
            if (isAutoCommitEnabled())
                log.debug(toString() + ": Rollback Skipping (autocommit enabled)");
            else {
                log.debug(toString() + ": Rollback");
                connection.rollback();
            }
            hasException = false;
        } catch (SQLException ex) {
            JdbcException jex = parentContext.getTranslator().translate(ex, "Unable to rollback");
            log.warn("Unable to Rollback", jex);
        }
    }

    /**
     * Time since the connection was opened, as used by the timer and by the close sample.
     */
    public TimeDelta getAge() {
        return TimeDelta.toNow(timeWhenOpened);
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return String.format("JdbcConnection(%s:%s)", getName(), getUsage());
    }

    /** A utility to run a query. */
    public JdbcResultSet select(String sql, Object... bindArgs) throws JdbcException {
        // Varargs form of the list overload below.
        return select(sql, Arrays.asList(bindArgs));
    }

    /**
     * Binds the arguments in order and returns an open result set; this method does not close the
     * statement.
     */
    public JdbcResultSet select(String sql, List<Object> bindArgs) throws JdbcException {
        JdbcStatement statement = parse(sql);
        for (Object bindArg : bindArgs)
            statement.bind(bindArg);
        JdbcResultSet resultSet = statement.executeToResult();
        return resultSet;
    }
}
