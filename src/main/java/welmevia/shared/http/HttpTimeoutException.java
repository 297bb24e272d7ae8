package welmevia.shared.http;

/**
 * Thrown when connecting or waiting for data timed out on every attempt
 */
public class HttpTimeoutException extends HttpException {

	public HttpTimeoutException(Throwable cause) {
		super(cause);
	}
}
