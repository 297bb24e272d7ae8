/*
 * Collects change statements into JDBC batches, executing one batch each time maxBatchSize rows
 * have been added and the rest at finalize. The update counts of each executed batch are kept in
 * order and joined by getCounts. For example, with maxBatchSize 3 and five batch calls, the third
 * call executes three rows, and finalizeAndClose executes the last two, so getCounts returns five
 * counts.
 */
package welmevia.shared.jdbc.internal;

import welmevia.shared.jdbc.exception.JdbcException;

import java.util.LinkedList;
import java.util.List;

public class JdbcChangeBatchedStatement extends JdbcChangeStatement {
    /**
     * A value of zero or less never triggers execution inside batch, so all rows wait for
     * finalizeAndClose.
     */
    private final int maxBatchSize;
    private int batchSize = 0;
    private List<int[]> countsList = new LinkedList<int[]>();

    public JdbcChangeBatchedStatement(JdbcStatement statement, int maxBatchSize) {
        super(statement);
        this.maxBatchSize = maxBatchSize;

    }

    @Override
    public boolean batch() throws JdbcException {
        boolean executed = false;
        statement.batch();
        batchSize++;
        // The size resets only after a successful execute; if executeBatch throws, batchSize keeps
        // its value.
        if (maxBatchSize > 0 && batchSize >= maxBatchSize) {
            int[] counts = statement.executeBatch();
            countsList.add(counts);
            batchSize = 0;
            executed = true;
        }
        return executed;
    }

    @Override
    public boolean finalizeAndClose() throws JdbcException {
        boolean executed = false;
        try {
            // Parameters bound but not yet batched are added as a final row first, which may
            // itself trigger a full-size execute.
            if (statement.hasPreparedParameters()) {
                executed = batch();
            }
            if (batchSize > 0) {
                int[] counts = statement.executeBatch();
                countsList.add(counts);
                executed = true;
            }
        } finally {
            // The statement is closed even when the final execute fails.
            statement.close();
        }
        return executed;
    }

    @Override
    public int[] getCounts() {
        if (countsList.isEmpty()) {
            return new int[0];
        }
        if (countsList.size() == 1) {
            // With one executed batch, the stored array is returned directly rather than copied.
            return countsList.get(0);
        }
        int allSize = 0;
        for (int[] counts : countsList) {
            allSize += counts.length;
        }
        int[] allCounts = new int[allSize];
        int last = 0;
        for (int[] counts : countsList) {
            System.arraycopy(counts, 0, allCounts, last, counts.length);
            last += counts.length;
        }
        return allCounts;
    }
}
