/*
 * Fatal DI error carrying an optional message and cause, passed to the matching FatalException
 * constructor.
 */
package welmevia.shared.di;

import welmevia.shared.util.FatalException;

public class DiFatalException extends FatalException {

	public DiFatalException() {
	}

	public DiFatalException(String message) {
		super(message);
	}

	public DiFatalException(String message, Throwable cause) {
		super(message, cause);
	}

	public DiFatalException(Throwable cause) {
		super(cause);
	}
}
