package welmevia.shared.http.template;

/**
 * This exception is thrown when a Request does not match HttpRequestTemplate
 */
public class HttpRequestTemplateNotMatchedException extends RuntimeException {

    /**
     * Unchecked, so mismatches pass through callers. isMatch and extractParametersSafe turn it
     * into false or null.
     */
    public HttpRequestTemplateNotMatchedException() {
    }

    public HttpRequestTemplateNotMatchedException(String message) {
        super(message);
    }

    public HttpRequestTemplateNotMatchedException(String message, Throwable cause) {
        super(message, cause);
    }

    public HttpRequestTemplateNotMatchedException(Throwable cause) {
        super(cause);
    }
}
