/*
 * Builds a join of two record sources. Each openRecordSet call opens the left source, then the
 * right source, and wraps both in a JoinOneToManySet, so every iteration is an independent join
 * over freshly opened sets. Iterating the source directly goes through the same path.
 */
package welmevia.shared.record.util;

import welmevia.shared.record.Record;
import welmevia.shared.record.RecordSet;
import welmevia.shared.record.RecordSetSource;

import java.util.Iterator;

public class JoinOneToManySource implements RecordSetSource {

    private final RecordSetSource leftSetSource;
    private final String leftKey;
    private final RecordSetSource rightSetSource;
    private final String rightKey;
    /**
     * Key under which each joined left record receives its list of matching right records.
     */
    private final String intoLeftKey;

    public JoinOneToManySource(RecordSetSource leftSetSource, String leftKey, RecordSetSource rightSetSource,
        String rightKey, String intoLeftKey) {
        this.leftSetSource = leftSetSource;
        this.leftKey = leftKey;
        this.rightSetSource = rightSetSource;
        this.rightKey = rightKey;
        this.intoLeftKey = intoLeftKey;
    }

    @Override
    public RecordSet openRecordSet() {
        RecordSet left = leftSetSource.openRecordSet();
        RecordSet right = rightSetSource.openRecordSet();

        return new JoinOneToManySet(left, leftKey, right, rightKey, intoLeftKey);
    }

    @Override
    public Iterator<Record> iterator() {
        // Each call opens new underlying sets. Reaching the end closes them; a caller that stops
        // early must close the returned set.
        return openRecordSet();
    }

}
