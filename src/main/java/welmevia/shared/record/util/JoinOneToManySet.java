/*
 * Joins two record sets by key, one left record to many right records. Each left record is copied
 * into a MutableRecord, then the right records that follow it with an equal key are consumed and
 * attached to it as a list. The right set is read only forward, so both sets must be ordered so
 * that each left record's matches come next in the right set. Reaching the end of the left set
 * closes both sets.
 */
package welmevia.shared.record.util;

import welmevia.shared.record.Record;
import welmevia.shared.record.RecordSet;

import java.util.LinkedList;
import java.util.List;

class JoinOneToManySet implements RecordSet {

    private final RecordSet leftSet;
    private final String leftKey;
    private final RecordSet rightSet;
    private final String rightKey;
    private final String intoLeftKey;

    /**
     * Lookahead record that the next call to next returns, or null once the left set is exhausted.
     */
    private MutableRecord next;
    private boolean closed = false;

    public JoinOneToManySet(RecordSet leftSet, String leftKey, RecordSet rightSet, String rightKey, String intoLeftKey) {
        this.leftSet = leftSet;
        this.leftKey = leftKey;
        this.rightSet = rightSet;
        this.rightKey = rightKey;
        this.intoLeftKey = intoLeftKey;

        // Prefetching here lets hasNext and peekNext answer before the first next, and it already
        // reads from both sets during construction.
        moveToNext();
    }

    private void moveToNext() {
        next = null;

        if (leftSet.hasNext()) {
            next = new MutableRecord(leftSet.next());
            // While right records remain, this value must be non-null, since equals is called on
            // it.
            Object leftKeyValue = next.get(leftKey);

            List<Record> values = new LinkedList<Record>();
            while (rightSet.hasNext()) {
                // Peeking leaves a non-matching right record in place for a later left record. For
                // example, left keys 1, 2 and right keys 1, 1, 2 give lists of two and one
                // records.
                Record right = rightSet.peekNext();
                Object rightKeyValue = right.get(rightKey);

                if (!leftKeyValue.equals(rightKeyValue)) {
                    break;
                }

                right = rightSet.next();
                values.add(right);
            }

            // The key is set even when nothing matched, so it then holds an empty list.
            next.put(intoLeftKey, values);
        } else {
            // The end of the left set closes both sets, as a for-each loop never calls close.
            close();
        }
    }

    @Override
    public boolean hasNext() {
        return next != null;
    }

    @Override
    public Record peekNext() {
        return next;
    }

    @Override
    public Record next() {
        // Hands out the prefetched record, then advances. Once exhausted this returns null rather
        // than throwing.
        Record last = next;
        moveToNext();
        return last;
    }

    /**
     * Removing records is unsupported!
     */
    @Override
    public void remove() {
        throw new UnsupportedOperationException("RecordSet do not support");
    }

    @Override
    public void close() {
        // The guard makes close idempotent, because moveToNext closes at the end and callers may
        // close again.
        if (closed) {
            return;
        }
        closed = true;
        leftSet.close();
        rightSet.close();

    }
}
