/*
 * Executes each change as soon as it is batched and records its update count; the statement is
 * closed when getCounts is called.
 */
package welmevia.shared.jdbc.internal;

import welmevia.shared.jdbc.exception.JdbcException;

public class JdbcChangeDirectStatement extends JdbcChangeStatement {
    public JdbcChangeDirectStatement(JdbcStatement statement) {
        super(statement);
    }

    @Override
    public boolean batch() throws JdbcException {
        // Each call runs the currently bound parameters as one update and always reports true.
        int count = statement.executeUpdate();
        resultCounts.add(count);
        return true;
    }

    @Override
    public boolean finalizeAndClose() throws JdbcException {
        // Runs any bound but unbatched parameters as one last change. The method returns false
        // either way and leaves the statement open.
        if (statement.hasPreparedParameters()) {
            batch();
        }
        return false;
    }

    @Override
    public int[] getCounts() {
        int[] counts = new int[resultCounts.size()];
        int i = 0;
        for (Integer count : resultCounts) {
            counts[i++] = count;
        }
        // Copies the recorded counts in execution order and then closes the underlying statement.
        statement.close();
        return counts;
    }
}
