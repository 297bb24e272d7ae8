package welmevia.shared.http;

import java.io.IOException;

/**
 * Base of the HTTP errors; an IOException, so callers may catch it with other I/O failures.
 */
public class HttpException extends IOException {

	public HttpException() {
	}

	public HttpException(String message) {
		super(message);
	}

	public HttpException(String message, Throwable cause) {
		super(message, cause);
	}

	public HttpException(Throwable cause) {
		super(cause);
	}
}
