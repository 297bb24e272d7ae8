/*
 * Callback that receives records one at a time, as RecordSetManager.read passes each record of an
 * opened set to it.
 */
package welmevia.shared.record.util;

import welmevia.shared.record.Record;

public interface RecordReader {

    public void read(Record record);
}
