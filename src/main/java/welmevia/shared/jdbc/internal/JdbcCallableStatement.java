/*
 * Runs a stored-procedure call and returns its out parameters as a map from name to value. Each
 * prepareOutput call registers an out parameter with the driver at once and queues it.
 * executeCallAndClose then executes the call, reads the queued parameters in the order they were
 * registered, and closes the statement. The connection, context and close used here come from the
 * JdbcStatement base.
 */
package welmevia.shared.jdbc.internal;

import welmevia.shared.jdbc.adaptor.JdbcValueAdaptor;
import welmevia.shared.jdbc.exception.JdbcException;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class JdbcCallableStatement extends JdbcStatement {
    private final CallableStatement statement;
    /**
     * Kept in registration order, which is also the order in which values are read after the call.
     */
    private final List<OutParameter> outParams = new LinkedList<OutParameter>();

    public JdbcCallableStatement(JdbcConnection connection, String sql, CallableStatement statement,
            JdbcContext context) {
        super(connection, sql, statement, context);
        this.statement = statement;
    }

    @Override
    public CallableStatement getStatement() {
        return statement;
    }

    /**
     * Registers the parameter before queuing it, so a parameter the driver rejects is never
     * queued. Must be called before executeCallAndClose.
     */
    public void prepareOutput(int pos, JdbcValueAdaptor adaptor, String name) throws JdbcException {
        OutParameter parameter = new OutParameter(name, pos, adaptor, context);
        parameter.prepare(statement);
        outParams.add(parameter);
    }

    /**
     * Looks up the adaptor for the Java type through the context's adaptor manager; requireAdaptor
     * is expected to fail when no adaptor matches.
     */
    public void prepareOutput(int pos, Class type, String name) throws JdbcException {
        JdbcValueAdaptor adaptor = getContext().getAdaptorManager().requireAdaptor(type);
        prepareOutput(pos, adaptor, name);
    }

    /**
     * Executes the call and fetches the out parameters.
     * 
     * @return outParams Set by the call.
     * @throws JdbcException
     */
    public Map<String, Object> executeCallAndClose() throws JdbcException {
        // Values are keyed by name, so two out parameters with the same name leave only the later
        // one's value.
        Map<String, Object> values = new HashMap<String, Object>(outParams.size());
        try {
            long startTime = System.currentTimeMillis();
            statement.execute();
            // A call has no update count, so null is passed as the count.
            connection.onAfterExecute(this, null, startTime);

            for (OutParameter parameter : outParams) {
                parameter.fetch(statement, values);
            }
        } catch (SQLException ex) {
            // Only SQLException is translated here; a JdbcException thrown by an adaptor while
            // fetching passes through unchanged.
            throw context.getTranslator().translate(ex, "SQL:" + statement);
        } finally {
            // The statement is closed whether the call succeeds or fails.
            close();
        }
        return values;
    }

    /**
     * Binds an output position to an adaptor, which supplies the JDBC type to register and reads
     * the value back after the call.
     */
    private static class OutParameter {
        private final String name;
        private final int pos;
        private final JdbcValueAdaptor adaptor;
        private final JdbcContext context;

        private OutParameter(String name, int pos, JdbcValueAdaptor adaptor, JdbcContext context) {
            this.name = name;
            this.pos = pos;
            this.adaptor = adaptor;
            this.context = context;
        }

        public void prepare(CallableStatement statement) throws JdbcException {
            try {
                statement.registerOutParameter(pos, adaptor.getJdbcType());
            } catch (SQLException ex) {
                // For example, name "total" at position 2 yields a message such as "Cannot
                // registerOut(total, 2) type <jdbcType>,<AdaptorClass>".
                throw context.getTranslator().translate(ex, String.format("Cannot registerOut(%s, %d) type %d,%s",
                        name, pos, adaptor.getJdbcType(), adaptor.getClass().getSimpleName()));
            }
        }

        public void fetch(CallableStatement statement, Map<String, Object> values) throws JdbcException {
            Object value = adaptor.read(context, statement, pos);
            values.put(name, value);
        }
    }
}
