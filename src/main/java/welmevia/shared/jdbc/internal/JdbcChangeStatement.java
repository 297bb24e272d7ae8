/*
 * Base for change statements, which take bound rows and decide when to execute them. Binding goes
 * straight to the wrapped JdbcStatement; batch, finalizeAndClose and getCounts vary by subclass,
 * and parseChange picks the subclass by batch size.
 */
package welmevia.shared.jdbc.internal;

import welmevia.shared.jdbc.adaptor.JdbcValueAdaptor;
import welmevia.shared.jdbc.exception.JdbcException;
import welmevia.shared.util.Closable;

import java.util.LinkedList;
import java.util.List;

public abstract class JdbcChangeStatement implements Closable {
    protected final JdbcStatement statement;
    /**
     * Filled by JdbcChangeDirectStatement with one update count per executed change; the batched
     * subclass keeps its own count arrays instead.
     */
    protected final List<Integer> resultCounts = new LinkedList<Integer>();

    public JdbcChangeStatement(JdbcStatement statement) {
        this.statement = statement;
    }

    public void bind(Object value) throws JdbcException {
        this.statement.bind(value);
    }

    public void bind(Object value, JdbcValueAdaptor adaptor) throws JdbcException {
        this.statement.bind(value, adaptor);
    }

    @Override
    public void close() {
        statement.close();
    }

    /** Batch and then determine if the statement was executed. */
    public abstract boolean batch() throws JdbcException;

    /**
     * Runs whatever remains bound or batched and closes the statement; true means an execute
     * happened during this call.
     */
    public abstract boolean finalizeAndClose() throws JdbcException;

    /**
     * Update counts of every execute so far, in execution order.
     */
    public abstract int[] getCounts();

}
