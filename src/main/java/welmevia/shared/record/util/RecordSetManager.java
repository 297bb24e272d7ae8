/*
 * Feeds every record of a source to a RecordReader. It opens a fresh set for each read and closes
 * it in a finally block, even when the reader throws.
 */
package welmevia.shared.record.util;

import welmevia.shared.record.Record;
import welmevia.shared.record.RecordSet;
import welmevia.shared.record.RecordSetSource;

public class RecordSetManager {

    private final RecordSetSource source;

    public RecordSetManager(RecordSetSource source) {
        this.source = source;
    }

    public void read(RecordReader reader) {
        read(source, reader);
    }

    public static void read(RecordSetSource source, RecordReader reader) {
        // Starts as null so the finally block skips close when openRecordSet itself throws.
        RecordSet recordSet = null;
        try {
            recordSet = source.openRecordSet();
            while (recordSet.hasNext()) {
                Record record = recordSet.next();
                reader.read(record);
            }
        } finally {
            if (recordSet != null) {
                recordSet.close();
            }
        }
    }
}
