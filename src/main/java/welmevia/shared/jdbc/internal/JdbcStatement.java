/*
 * Wraps one JDBC PreparedStatement for a JdbcStatementFactory. It binds parameters through value
 * adaptors, runs queries, updates or batches, and turns each SQLException into a JdbcException
 * using the context's translator. Values are set by explicit position with prepare, or in order
 * with bind, which counts positions from 1. Each execute path resets that counter and marks the
 * recorded parameters as used, so the next prepare starts a fresh list. Result sets returned by
 * execute or getResultSet stay tracked until releaseResultSet removes them, and close shuts down
 * everything still registered, then returns the statement to the factory.
 */
package welmevia.shared.jdbc.internal;

import welmevia.shared.collection.CollectionUtil;
import welmevia.shared.jdbc.adaptor.JdbcValueAdaptor;
import welmevia.shared.jdbc.adaptor.JdbcValueAdaptorSource;
import welmevia.shared.jdbc.exception.JdbcException;
import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.util.AssertUtil;
import welmevia.shared.util.Closable;
import welmevia.shared.util.StringUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class JdbcStatement implements Closable, JdbcResultSetFactory {

    /**
     * Does nothing for null, so it can be called from finally blocks before the object exists.
     */
    static public void close(Closable close) {
        if (close != null) {
            close.close();
        }
    }

    /**
     * Swallows SQLException, so closing in cleanup code can never replace the original exception.
     */
    static public void close(Statement close) {
        if (close != null) {
            try {
                close.close();
            } catch (SQLException ex) {
                // eat
            }
        }
    }

    /**
     * Shared by all instances; each constructor takes the next value, so the ids 1, 2, 3… appear
     * in toString.
     */
    private final static AtomicInteger count = new AtomicInteger(0);
    private static Logger log = Logger.getLogger(JdbcStatement.class);
    /**
     * The thread that created the statement; toDebugString prints its stack trace.
     */
    private final Thread checkOutThread;
    private final int id;
    protected final JdbcStatementFactory connection;
    private final String sql;
    private final PreparedStatement statement;
    protected final JdbcContext context;
    /**
     * Result sets handed out and not yet released. It is iterated through a
     * CollectionUtil.syncCopy copy and changed under its own lock in releaseResultSet.
     */
    private final List<JdbcResultSet> openResultSets = new LinkedList<>();
    /**
     * Recorded values used only to render the debug SQL; it is cleared lazily by the first prepare
     * after an execution.
     */
    private final List<PreparedParameter> parameterList = new LinkedList<>();
    private final List<Closable> onClose = new LinkedList<>();
    /**
     * Volatile so the unlocked first check in close sees another thread's update.
     */
    private volatile boolean closed = false;
    /**
     * The last position assigned by bind; zero means no sequential bind is pending.
     */
    private int bindPos = 0;
    /**
     * Set in finally by every execute path and by batch, even when it fails, so
     * hasPreparedParameters reports false and prepare knows to discard the old list.
     */
    private boolean parametersUsed = false;

    public JdbcStatement(JdbcStatementFactory connection, String sql, PreparedStatement statement, JdbcContext context) {
        this.checkOutThread = Thread.currentThread();
        this.id = count.incrementAndGet();
        this.connection = connection;
        this.sql = sql;
        this.statement = statement;
        this.context = context;
        AssertUtil.assertNotNull(connection, "Connection is null");
        AssertUtil.assertNotNull(sql, "Sql is null");
        AssertUtil.assertNotNull(statement, "Statement is null");
        AssertUtil.assertNotNull(context, "Context is null");
    }

    public JdbcContext getContext() {
        return context;
    }

    public void setFetchSize(int fetchSize) throws JdbcException {
        try {
            statement.setFetchSize(fetchSize);
        } catch (SQLException ex) {
            throw context.getTranslator().translate(ex, toDebugString());
        }
    }

    /**
     * Only counts values prepared since the last execution. After execute the list still holds the
     * old values, but this returns false.
     */
    public boolean hasPreparedParameters() {
        return !parametersUsed && !parameterList.isEmpty();
    }

    /**
     * If the previous list was already executed, it is dropped first, so debug SQL shows only the
     * current values. The adaptor writes the value to the JDBC statement at the 1-based position
     * pos.
     */
    public void prepare(int pos, Object value, JdbcValueAdaptor adaptor) throws JdbcException {
        if (parametersUsed) {
            parameterList.clear();
            parametersUsed = false;
        }
        parameterList.add(new JdbcStatement.PreparedParameter(pos, value, adaptor));
        adaptor.prepareInput(context, statement, pos, value);
    }

    public JdbcStatement bind(Object value) throws JdbcException {
        // The adaptor is chosen from the value alone by the context's adaptor manager.
        JdbcValueAdaptor adaptor = context.getAdaptorManager().requireAdaptor(value);
        return bind(value, adaptor);
    }

    public JdbcStatement bind(Object value, JdbcValueAdaptorSource source) throws JdbcException {
        // Both a null source and a source that yields no adaptor fall back to lookup by value.
        JdbcValueAdaptor adaptor = (source == null) ? null : source.getAdaptor(this.context);
        if (adaptor == null) {
            adaptor = this.context.getAdaptorManager().requireAdaptor(value);
        }
        return bind(value, adaptor);
    }

    public JdbcStatement bind(Object value, JdbcValueAdaptor adaptor) throws JdbcException {
        // Pre-increment makes the first bind position 1, matching JDBC's 1-based indexes:
        // bind(a).bind(b) prepares positions 1 and 2.
        ++bindPos;
        prepare(bindPos, value, adaptor);
        return this;
    }

    public void interrupt() {
        // Works on a copy so the live list is not iterated while other code may change it.
        for (JdbcResultSet resultSet : CollectionUtil.syncCopy(openResultSets)) {
            resultSet.interrupt();
        }
    }

    public void batch() throws JdbcException {
        // Reset before adding, so the next row's bind calls start again at position 1. The history
        // entry has a null count because a batch entry has no row count yet.
        bindPos = 0;
        try {
            long start = System.currentTimeMillis();
            statement.addBatch();
            logHistory(null, start);
        } catch (SQLException ex) {
            throw context.getTranslator().translate(ex, toDebugString());
        } finally {
            this.parametersUsed = true;
        }
    }

    public int[] executeBatch() throws JdbcException {
        // Values given with bind since the last batch call are added as a final entry. Rows set
        // only through prepare leave bindPos at 0 and are not added automatically.
        if (bindPos > 0) {
            batch();
        }
        try {
            return statement.executeBatch();
        } catch (SQLException ex) {
            throw context.getTranslator().translate(ex, toDebugString());
        }
    }

    public JdbcResultSet execute() throws JdbcException {
        // Records no history here; the row count and start time are reported later when the result
        // set calls releaseResultSet.
        bindPos = 0;
        try {
            statement.execute();
            ResultSet resultSet = statement.getResultSet();
            JdbcResultSet jResultSet = new JdbcResultSet(this, resultSet, context);
            this.openResultSets.add(jResultSet);
            return jResultSet;
        } catch (SQLException ex) {
            throw context.getTranslator().translate(ex, toDebugString());
        } finally {
            this.parametersUsed = true;
        }
    }

    public JdbcResultSet executeToResult() throws JdbcException {
        JdbcResultSet result = execute();
        // Passes this statement to the result set's withOnClose, so the caller only has to manage
        // the returned result set.
        result.withOnClose(this);
        return result;
    }

    public <T> T executeSelectValueClose(Class<T> type) throws JdbcException {
        JdbcResultSet resultSet = executeToResult();
        return resultSet.readFirstAndClose(type);
    }

    /**
     * Returns JDBC getUpdateCount, which is -1 when the execution produced a result set. The
     * statement stays open for reuse.
     */
    public int executeUpdate() throws JdbcException {
        bindPos = 0;
        try {
            long start = System.currentTimeMillis();
            statement.execute();
            int count = statement.getUpdateCount();
            logHistory(count, start);
            return count;
        } catch (SQLException ex) {
            throw context.getTranslator().translate(ex, toDebugString());
        } finally {
            this.parametersUsed = true;
        }
    }

    /**
     * Like execute, the result set is added to openResultSets.
     */
    public JdbcResultSet getResultSet() throws JdbcException {
        // Does not execute; it wraps whatever result the last execution left on the JDBC
        // statement.
        try {
            ResultSet resultSet = statement.getResultSet();
            JdbcResultSet jResultSet = new JdbcResultSet(this, resultSet, context);
            this.openResultSets.add(jResultSet);
            return jResultSet;
        } catch (SQLException ex) {
            throw context.getTranslator().translate(ex, toDebugString());
        }
    }

    /**
     * Same steps as executeUpdate, but close runs in finally, so the statement is closed even when
     * execution fails.
     */
    public int executeAndClose() throws JdbcException {
        bindPos = 0;
        try {
            long start = System.currentTimeMillis();
            statement.execute();
            int count = statement.getUpdateCount();
            logHistory(count, start);
            return count;
        } catch (SQLException ex) {
            throw context.getTranslator().translate(ex, toDebugString());
        } finally {
            this.parametersUsed = true;
            close();
        }
    }

    /**
     * Reads column 1 of each generated-key row with the adaptor at the same index. The array is as
     * long as adaptorList, and missing rows leave null: two adaptors and one returned row give
     * [key, null].
     */
    public Object[] fetchGeneratedKeys(JdbcValueAdaptor[] adaptorList) throws JdbcException {
        // Try-with-resources closes the key result set on every path.
        try (ResultSet resultSet = statement.getGeneratedKeys()) {
            Object[] returned = new Object[adaptorList.length];
            int i = 0;
            while (resultSet.next()) {
                returned[i] = adaptorList[i].read(context, resultSet, 1);
                ++i;
            }
            return returned;
        } catch (SQLException ex) {
            throw context.getTranslator().translate(ex, "Failed to Execute");
        }
    }

    /**
     * Combines the identifier, the creating thread's stack trace and the SQL with its parameters
     * inlined, for exception messages.
     */
    public String toDebugString() {
        return String.format("%s%nStackTrace:%n%s%nSQL:%n%s%n",
                toString(),
                ReflectUtil.toStringStackTrace(checkOutThread),
                toSqlDebug());
    }

    public String toSqlDebug() {
        return StringUtil.replaceFromList(sql, "?", parameterList);
    }

    public boolean isClosed() {
        return closed;
    }

    public void onClose(Closable closable) {
        this.onClose.add(closable);
    }

    /**
     * Double-checked locking with the volatile flag makes the close body run at most once, even
     * with concurrent callers.
     */
    private final Object closeLock = new Object();
    public void close() {
        if (!closed) {
            synchronized (closeLock) {
                if (!closed) {
                    closed = true;
                    // Order matters. onClose objects go first, then open result sets, then the
                    // JDBC statement, and only then does the factory get the statement back.
                    for (Closable closable : onClose) {
                        closable.close();
                    }
                    for (JdbcResultSet openResultSet : CollectionUtil.syncCopy(openResultSets)) {
                        openResultSet.close();
                    }
                    close(statement);
                    parameterList.clear();
                    connection.releaseStatement(this);
                }
            }
        }
    }

    /**
     * Throws if the result set was not registered by execute or getResultSet. Reports its row
     * count and start time to the connection.
     */
    public void releaseResultSet(JdbcResultSet resultSet) {
        // Locks the same list that close and interrupt copy, so the remove and the history report
        // happen together.
        synchronized (openResultSets) {
            boolean found = openResultSets.remove(resultSet);
            if (!found) {
                throw new IllegalStateException(String.format("ResultSet(%s) not found in Statement(%s)'s open ResultSet set!", resultSet, this));
            }
            logHistory(resultSet.getRowNumber(), resultSet.getStartTime());
        }
    }

    public String getSql() {
        return sql;
    }

    public PreparedStatement getStatement() {
        return statement;
    }

    public JdbcStatementFactory getConnection() {
        return connection;
    }

    public String toString() {
        // For example, a connection printing as C1 and id 7 give "C1/S7".
        return connection.toString() + "/S" + id;
    }

    private void logHistory(Integer count, long startTime) {
        // A null count marks a batch entry; otherwise it is an update count or the result set's
        // row number.
        connection.onAfterExecute(this, count, startTime);
    }

    /**
     * One bound value with its position and adaptor, kept only to render debug SQL.
     */
    static protected class PreparedParameter {
        private final int pos;
        private final Object value;
        private final JdbcValueAdaptor adaptor;

        public PreparedParameter(int pos, Object value, JdbcValueAdaptor adaptor) {
            this.pos = pos;
            this.value = value;
            this.adaptor = adaptor;
        }

        public String toString() {
            return adaptor.toLiteral(value) + " /*#" + pos + "*/";
        }
    }
}
