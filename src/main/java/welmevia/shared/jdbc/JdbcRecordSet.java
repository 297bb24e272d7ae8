/*
 * Wraps a JDBC result set as an iterator of JdbcRecords that holds one row ahead. The constructor
 * reads the column metadata once and prefetches the first row. hasNext and peekNext answer from
 * the held record without moving the cursor; next hands it out and fetches the following one. When
 * the cursor runs out, the result set, its statement and its connection are closed.
 */
package welmevia.shared.jdbc;

import welmevia.shared.jdbc.exception.JdbcException;
import welmevia.shared.jdbc.internal.JdbcResultColumnMetaData;
import welmevia.shared.jdbc.internal.JdbcResultSet;
import welmevia.shared.record.Record;
import welmevia.shared.record.RecordSet;

import java.util.ArrayList;
import java.util.List;

public class JdbcRecordSet implements RecordSet {
    private final JdbcResultSet resultSet;
    /**
     * Prefetched row, or null once the cursor is exhausted.
     */
    private JdbcRecord next;  
    private List<JdbcResultColumnMetaData> metaData;
    /**
     * Column names in metadata order, one list shared by every record of this set.
     */
    private List<String> names;

    public JdbcRecordSet(JdbcResultSet resultSet) {
        this.resultSet = resultSet;
        moveToFirst();
    }

    private void moveToFirst() {
        try {
            this.metaData = resultSet.getColumnMetaData();
            names = new ArrayList<String>(metaData.size());
            for (JdbcResultColumnMetaData column : metaData) {
                names.add(column.getName());
            }
            moveToNext();
        }
        catch (JdbcException e) {
            throw new RuntimeException(e);
        }
    }

    private void moveToNext() {
        try {
            // Cleared first so hasNext turns false when the cursor has no further row.
            next = null;
            if (resultSet.moveToNext()) {
                next = new JdbcRecord(names);
                for (JdbcResultColumnMetaData column : metaData) {
                    // Columns are read in metadata order, each through its own column's reader.
                    Object value = column.read(resultSet);
                    next.defineValue(column.getName(), value);
                }
            }
            else {
                // Reaching the end closes everything, so a caller who reads every row needn't call
                // close.
                close();
            }
        }
        catch (JdbcException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean isClosed() {
        return resultSet.getStatement().isClosed();
    }

    public boolean hasNext() {
        return next != null;
    }

    public Record peekNext() {
        return next;
    }

    public Record next() {
        // The record is taken before advancing because moveToNext replaces next.
        JdbcRecord last = next;
        moveToNext();
        return last;
    }

    public void close() {
        resultSet.close();
        resultSet.getStatement().close();
        resultSet.getStatement().getConnection().close();
    }

    public void remove() {
        throw new UnsupportedOperationException("Not an updatable cursor");
    }
}
