package welmevia.shared.http;

/**
 * Thrown when the HTTP exchange broke the protocol
 */
public class HttpProtocolException extends HttpException {

	public HttpProtocolException(Throwable cause) {
		super(cause);
	}
}
