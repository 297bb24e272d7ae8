package welmevia.shared.http;

/**
 * Thrown when the Http host is not recognized
 */
public class HttpHostUnknownException extends HttpException {

	public HttpHostUnknownException() {
	}

	public HttpHostUnknownException(String message) {
		super(message);
	}

	/**
	 * Also used when a connection is refused, with the underlying exception as cause.
	 */
	public HttpHostUnknownException(String message, Throwable cause) {
		super(message, cause);
	}

	public HttpHostUnknownException(Throwable cause) {
		super(cause);
	}
}
