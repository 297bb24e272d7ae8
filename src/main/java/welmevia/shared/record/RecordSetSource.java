package welmevia.shared.record;

import java.util.Iterator;

/**
 * A source of records that may be iterated across an {@link java.util.Iterator}.
 */
public interface RecordSetSource extends Iterable<Record> {

	/**
	 * Get a record set for this source.  Record sets are closable.
	 * @return a record set on the source data.
	 */
	RecordSet openRecordSet();

	/**
	 * Get an iterator to iterate over the source.
	 * @return an iterator for this class.
	 */
	Iterator<Record> iterator();
}
