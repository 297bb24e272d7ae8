/*
 * Declares a client-neutral HTTP request: callers add parameters and headers, set connect and
 * chunk-read timeouts or turn off retries, then call one of the do* verb methods to get an
 * HttpResponse. The request is Closable, so whatever it holds is released through close once the
 * caller is done.
 */
package welmevia.shared.http;

import welmevia.shared.io.InputStreamMessage;
import welmevia.shared.util.Closable;
import welmevia.shared.util.TimeDelta;

import java.io.IOException;
import java.util.Map;

/**
 * An interface to support instances operating common methods on a wide range
 * of different http implementations.
 */
public interface HttpRequest extends Closable {
    /**
     * Each configuration method is declared to return HttpRequest, so set-up calls can be chained
     * before the final verb call.
     */
    HttpRequest addParameter(String key, String value);
    HttpRequest addHeader(String key, String value);

    HttpRequest setTimeoutChunkRead(TimeDelta chunkReadTimeout);
    HttpRequest setTimeoutConnecting(TimeDelta connectionTimeout);
    HttpRequest disableRetries();

    HttpRequest closeWithResponse();

    String getUrlWithParams();

    /**
     * Every verb method can fail with an I/O error, a timeout, an unknown host or a protocol
     * error.
     */
    HttpResponse doDelete() throws IOException, HttpTimeoutException, HttpHostUnknownException, HttpProtocolException;
    HttpResponse doHead() throws IOException, HttpTimeoutException, HttpHostUnknownException, HttpProtocolException;
    HttpResponse doGet(String... headers) throws IOException, HttpTimeoutException, HttpHostUnknownException, HttpProtocolException;
    HttpResponse doPut() throws IOException, HttpTimeoutException, HttpHostUnknownException, HttpProtocolException;
    HttpResponse doPut(InputStreamMessage content) throws IOException, HttpTimeoutException, HttpHostUnknownException, HttpProtocolException;
    HttpResponse doPost(InputStreamMessage content) throws IOException, HttpTimeoutException, HttpHostUnknownException, HttpProtocolException;
    /**
     * The doPost overloads differ only in how the body is supplied: a stream message, a map,
     * varargs strings, or no body at all.
     */
    HttpResponse doPost(Map<String, String> params) throws IOException, HttpTimeoutException, HttpHostUnknownException, HttpProtocolException;
    HttpResponse doPost(String... params) throws IOException, HttpTimeoutException, HttpHostUnknownException, HttpProtocolException;
    HttpResponse doPost() throws IOException, HttpTimeoutException, HttpHostUnknownException, HttpProtocolException;
}
