/*
 * Exception that carries an HTTP status code and an optional detail message, with its message text
 * built by buildMessage.
 */
package welmevia.shared.http;

import welmevia.shared.reflect.ExData;

/**
 * Signals an HTTP return code
 *
 */
@ExData
public class HttpCodeException extends HttpException {
    private final int statusCode;
    private final String messageDetail;

    public static String buildMessage(int status, String message) {
        // Status 404 with a null message gives "HttpCode(404)", and with "missing" gives
        // "HttpCode(404): missing". A message that already starts with HttpCode is kept as is, so
        // rewrapping an existing exception's message does not add the prefix twice.
        if (message == null) {
            return String.format("HttpCode(%s)",status);
        } else if (!message.startsWith("HttpCode")) {
            return String.format("HttpCode(%s): %s",status, message);
        } else {
            return message;
        }
    }

    public HttpCodeException(int statusCode) {
        this(statusCode, null, null);
    }

    @ExData
    public HttpCodeException(@ExData("status") int statusCode, String message) {
        this(statusCode, message, null);
    }

    public HttpCodeException(int statusCode, Throwable cause) {
        this(statusCode, null, cause);
    }

    public HttpCodeException(int statusCode, String message, Throwable cause) {
        super(buildMessage(statusCode, message));
        // initCause is called only for a real cause, so the cause stays unset otherwise.
        if (cause != null) {
            this.initCause(cause);
        }
        this.statusCode = statusCode;
        // Keeps the raw message, possibly null, without the HttpCode prefix.
        this.messageDetail = message;
    }

    @ExData("status")
    public int getStatusCode() {
        return statusCode;
    }

    public String getMessageDetail() {
        return messageDetail;
    }
}
