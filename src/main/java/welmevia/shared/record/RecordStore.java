/*
 * Defines a transactional record store: records are stored or removed, then committed or rolled
 * back.
 */
package welmevia.shared.record;

public interface RecordStore {

	Record store(Record toStore) throws RecordStoreException;

	void remove(Record toRemove) throws RecordStoreException;

	void commit() throws RecordStoreException;

	void rollback();

	void optimize() throws RecordStoreException;

	void close();
}
