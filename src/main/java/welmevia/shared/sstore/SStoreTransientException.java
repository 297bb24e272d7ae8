/*
 * Checked store error for failures that may succeed on retry, so callers must catch or declare it.
 */
package welmevia.shared.sstore;

/**
 * Catagory for exceptions that are transient, I.E. retryable.
 * 
 * 
 */
public class SStoreTransientException extends Exception {

	public SStoreTransientException() {
		super();
	}

	public SStoreTransientException(String message) {
		super(message);
	}

	public SStoreTransientException(String message, Throwable cause) {
		super(message, cause);
	}

	public SStoreTransientException(Throwable cause) {
		super(cause);
	}

}
