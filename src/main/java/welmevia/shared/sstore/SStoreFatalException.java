/*
 * Unchecked store error for failures that retrying will not cure; callers need not declare it, so
 * it can pass through any method.
 */
package welmevia.shared.sstore;

/**
 * Unrecoverable  exception that cannot be retried.
 * 
 * 
 */
public class SStoreFatalException extends RuntimeException {

	public SStoreFatalException() {
		super();
	}

	public SStoreFatalException(String message) {
		super(message);
	}

	public SStoreFatalException(String message, Throwable cause) {
		super(message, cause);
	}

	public SStoreFatalException(Throwable cause) {
		super(cause);
	}
	
}
