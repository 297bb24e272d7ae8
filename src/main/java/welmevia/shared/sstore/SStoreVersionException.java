/*
 * Subclass of SStoreValueException, so a handler for value errors also receives it unless a
 * narrower catch comes first.
 */
package welmevia.shared.sstore;

public class SStoreVersionException extends SStoreValueException {

	public SStoreVersionException() {
		super();
	}

	public SStoreVersionException(String message) {
		super(message);
	}

	public SStoreVersionException(String message, Throwable cause) {
		super(message, cause);
	}

	public SStoreVersionException(Throwable cause) {
		super(cause);
	}

}
