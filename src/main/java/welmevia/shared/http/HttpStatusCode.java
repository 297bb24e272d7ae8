package welmevia.shared.http;

/**
 * Status code constants plus helpers that sort a code into client, server, transient and
 * non-transient errors.
 */
public class HttpStatusCode {

    public static final int INFO_CONTINUE = 100;
    public static final int INFO_SWITCHING_PROTOCOLS = 101;

    public static final int SUCCESSFUL_OK = 200;
    public static final int SUCCESSFUL_CREATED = 201;
    public static final int SUCCESSFUL_ACCEPTED = 202;
    public static final int SUCCESSFUL_NON_AUTHORITATIVE_INFO = 203;
    public static final int SUCCESSFUL_NO_CONTENT = 204;
    public static final int SUCCESSFUL_RESET_CONTENT = 205;
    public static final int SUCCESSFUL_PARTIAL_CONTENT = 206;

    public static final int REDIRECT_CHOICES = 300;
    public static final int REDIRECT_PERMANENTLY = 301;
    public static final int REDIRECT_FOUND = 302;

    /**
     * Was "see other" from the specs.
     */
    public static final int REDIRECT_FORWARD = 303;

    public static final int REDIRECT_NOT_MODIFIED = 304;
    public static final int REDIRECT_USE_PROXY = 305;

    /**
     * Indicates that the resource moved temporarily.
     */
    public static final int REDIRECT_TEMPORARY = 307;

    public static final int CLIENT_BAD_REQUEST = 400;
    public static final int CLIENT_UNAUTHORIZED = 401;
    public static final int CLIENT_PAYMENT_REQUIRED = 402;
    public static final int CLIENT_FORBIDDEN = 403;
    public static final int CLIENT_NOT_FOUND = 404;
    public static final int CLIENT_METHOD_NOT_ALLOWED = 405;
    public static final int CLIENT_NOT_ACCEPTABLE = 406;
    public static final int CLIENT_PROXY_AUTH_REQUIRED = 407;
    public static final int CLIENT_REQUEST_TIMEOUT = 408;
    public static final int CLIENT_CONFLICT = 409;
    public static final int CLIENT_GONE = 410;
    public static final int CLIENT_LENGTH_REQUIRED = 411;
    public static final int CLIENT_PRECONDITION_FAILED = 412;
    public static final int CLIENT_REQUEST_ENTITY_TOO_LARGE = 413;
    public static final int CLIENT_REQUEST_URI_TOO_LONG = 414;
    public static final int CLIENT_UNSUPPORTED_MEDIA_TYPE = 415;
    public static final int CLIENT_RANGE_NOT_SATISFIABLE = 416;
    public static final int CLIENT_EXPECTATION_FAILED = 417;

    public static final int SERVER_INTERNAL_ERROR = 500;
    public static final int SERVER_NOT_IMPLEMENTED = 501;
    public static final int SERVER_BAD_GATEWAY = 502;
    public static final int SERVER_UNAVAILABLE_TEMPORARILY = 503;
    public static final int SERVER_GATEWAY_TIMEOUT = 504;
    public static final int SERVER_HTTP_VERSION_NOT_SUPPORTED = 505;

    /**
     * Only 408, 503 and 504 count as transient, so a retry can succeed. For example, 503 gives
     * true and 500 gives false.
     */
    public static boolean isTransientError(int statusCode) {
        return isError(statusCode) && isTransient(statusCode);
    }

    /**
     * A simple test case that indicates if the statusCode is an error that is not transient.
     *
     * @param statusCode http status code.
     * @return true if this status code indicates a non-transient error.
     */
    public static boolean isValueError(int statusCode) {
        // Any other code of 400 or above is a value error. For example, 404 and 500 give true,
        // while 503 and 302 give false.
        return isError(statusCode) && !isTransient(statusCode);
    }

    /**
     * @param statusCode http status code.
     * @return true if the status code indicates this is a client error, (bad payload, bad parameters, etc.)
     */
    public static boolean isClientError(int statusCode) {
        // Covers 400 to 499, so 499 is a client error and 500 is not.
        return statusCode >= CLIENT_BAD_REQUEST && statusCode < SERVER_INTERNAL_ERROR;
    }

    /**
     * @param statusCode http status code.
     * @return true if the status code indicates a server error or runtime error.
     */
    public static boolean isServerError(int statusCode) {
        // There is no upper bound, so codes of 600 or above also count as server errors.
        return statusCode >= SERVER_INTERNAL_ERROR;
    }

    /**
     * @param statusCode http status code.
     * @return true if the statusCode indicates an error.
     */
    public static boolean isError(int statusCode) {
        // Codes below 400, including redirects such as 304, are never errors.
        return statusCode >= CLIENT_BAD_REQUEST;
    }

    /**
     * Does not check that the code is an error. Public callers pair it with isError.
     */
    private static boolean isTransient(int statusCode) {
        switch (statusCode) {
            case CLIENT_REQUEST_TIMEOUT:
            case SERVER_UNAVAILABLE_TEMPORARILY:
            case SERVER_GATEWAY_TIMEOUT:
                return true;

            default:
                return false;
        }
    }
}
