/*
 * Runs per-table work over the tables of a JdbcExtractorSet against one source connection.
 * transfer copies rows to another connection in batches, extract writes rows to a Writer, and
 * delete removes rows from the source. transfer and extract visit tables in getTableNames order,
 * and delete visits them in reverse. withStartAt lets transfer and delete skip the tables before a
 * named one in their own visiting order; extract ignores it. Each run prints start time, finish
 * time and runtime to standard output, even when a table fails.
 */
package welmevia.shared.jdbc.migration;

import welmevia.shared.collection.CollectionUtil;
import welmevia.shared.jdbc.exception.JdbcException;
import welmevia.shared.jdbc.internal.JdbcConnection;
import welmevia.shared.util.TimeDelta;

import java.io.IOException;
import java.io.Writer;
import java.util.Date;

public class JdbcExtractorBatch {
    private final JdbcExtractorSet extractorSet;
    private final JdbcConnection sourceConn;
    /**
     * Default lookup used unless withRemappedLookup replaces it; it is passed to each table's
     * transfer and extract.
     */
    private RemappedLookup remappedLookup = RemappedLookup.NULL;
    /**
     * Default of 2000, passed unchanged to each table extractor's transfer.
     */
    private int batchSize = 2000;
    private String startAtTable = null;

    public JdbcExtractorBatch(JdbcExtractorSet extractorSet, JdbcConnection sourceConn) {
        this.extractorSet = extractorSet;
        this.sourceConn = sourceConn;
    }

    public JdbcExtractorBatch withRemappedLookup(RemappedLookup lookup) {
        this.remappedLookup = lookup;
        return this;
    }

    public JdbcExtractorBatch withBatchSize(int batchSize) {
        this.batchSize = batchSize;
        return this;
    }

    public JdbcExtractorBatch withStartAt(String startAtTable) {
        // Normalised here, though the later comparison ignores case anyway.
        this.startAtTable = startAtTable.trim().toLowerCase();
        return this;
    }

    public void transfer(JdbcConnection destConn, Object arg) throws JdbcException {
        long startTime = System.currentTimeMillis();
        System.out.printf("Started %s%n", new Date(startTime));
        try {
            // A null start means every table is processed. If the name matches no table, nothing
            // is transferred. With tables [a, b, c] and start "B", only b and c run.
            boolean reachedStart = (startAtTable == null);
            for (String tableName : extractorSet.getTableNames()) {
                if (!reachedStart) {
                    if (startAtTable.equalsIgnoreCase(tableName)) {
                        reachedStart = true;
                    } else {
                        continue;
                    }
                }
                JdbcTableExtractor extractor = extractorSet.getTableExtractor(tableName);
                extractor.transfer(remappedLookup, sourceConn, destConn, arg, batchSize);
            }
        } finally {
            long endTime = System.currentTimeMillis();
            System.out.printf("Finished %s%n", new Date(endTime));
            System.out.printf("Runtime %s%n", new TimeDelta(startTime, endTime));
        }
    }

    public void extract(Writer writer, Object arg) throws JdbcException, IOException {
        long startTime = System.currentTimeMillis();
        System.out.printf("Started %s%n", new Date(startTime));
        try {
            // Every table is extracted; the start-at setting is not consulted here.
            for (String tableName : extractorSet.getTableNames()) {
                JdbcTableExtractor extractor = extractorSet.getTableExtractor(tableName);
                extractor.extractRows(remappedLookup, sourceConn, writer, arg);
            }
        } finally {
            long endTime = System.currentTimeMillis();
            System.out.printf("Finished %s%n", new Date(endTime));
            System.out.printf("Runtime %s%n", new TimeDelta(startTime, endTime));
        }
    }

    public void delete(Object arg) throws JdbcException {
        long startTime = System.currentTimeMillis();
        System.out.printf("Started %s%n", new Date(startTime));
        try {
            boolean reachedStart = (startAtTable == null);
            // The reversed order also governs the start point: with tables [a, b, c] and start
            // "b", the visit order c, b, a deletes from b and a.
            for (String tableName : CollectionUtil.reverse(extractorSet.getTableNames())) {
                if (!reachedStart) {
                    if (startAtTable.equalsIgnoreCase(tableName)) {
                        reachedStart = true;
                    } else {
                        continue;
                    }
                }
                JdbcTableExtractor extractor = extractorSet.getTableExtractor(tableName);
                // Deletes through the source connection; no destination is involved.
                extractor.delete(sourceConn, arg);
            }
        } finally {
            long endTime = System.currentTimeMillis();
            System.out.printf("Finished %s%n", new Date(endTime));
            System.out.printf("Runtime %s%n", new TimeDelta(startTime, endTime));
        }
    }
}
