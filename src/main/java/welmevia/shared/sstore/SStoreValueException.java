/*
 * Checked store exception that SStoreVersionException extends, so catching it also catches version
 * errors.
 */
package welmevia.shared.sstore;

public class SStoreValueException extends Exception {

	public SStoreValueException() {
		super();
	}

	public SStoreValueException(String message) {
		super(message);
	}

	public SStoreValueException(String message, Throwable cause) {
		super(message, cause);
	}

	public SStoreValueException(Throwable cause) {
		super(cause);
	}

}
