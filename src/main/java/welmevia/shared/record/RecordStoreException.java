/*
 * Checked exception raised by record store operations, offering the usual message and cause
 * constructors.
 */
package welmevia.shared.record;

public class RecordStoreException extends Exception {

	public RecordStoreException() {
	}

	public RecordStoreException(String s) {
		super(s);
	}

	public RecordStoreException(String s, Throwable throwable) {
		super(s, throwable);
	}

	public RecordStoreException(Throwable throwable) {
		super(throwable);
	}
}
