package welmevia.shared.record;

import java.util.Iterator;

/**
 * A closable cursor over records that allows peeking at the next record.
 */
public interface RecordSet extends Iterator<Record> {

	boolean hasNext();

	Record next();

	/**
	 * Returns the record next() would return, per the interface's description.
	 */
	Record peekNext();

	void close();
}
