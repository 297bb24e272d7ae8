/*
 * Pairs an HttpRequest with one HttpMethod, so settings can be chained and the call made later.
 * Parameter, header and timeout setters pass straight through to the wrapped request. The message
 * is held here until call() picks the matching request method, and close() closes the wrapped
 * request.
 */
package welmevia.shared.http;

import welmevia.shared.io.InputStreamMessage;
import welmevia.shared.util.Closable;
import welmevia.shared.util.FatalException;
import welmevia.shared.util.TimeDelta;

import java.io.IOException;

/**
 * Execution of a particular Http operation; combine method, content, timeouts with parameters.
 */
public class HttpMethodRequest implements Closable {
    private final HttpRequest request;
    private final HttpMethod method;

    /**
     * Used only by POST in call(); when it is null, a POST is sent with no body.
     */
    private InputStreamMessage message =null;


    public HttpMethodRequest(HttpRequest request, HttpMethod method) {
        this.request = request;
        this.method = method;
    }

    public void addParameter(String name, String value) {
        request.addParameter(name, value);
    }

    public void setTimeoutConnecting(TimeDelta timeout) {
        // Null is skipped, so HttpHost can pass its unset timeouts through.
        if (timeout != null) {
            request.setTimeoutConnecting(timeout);
        }
    }

    public void setTimeoutChunkRead(TimeDelta timeout) {
        if (timeout != null) {
            request.setTimeoutChunkRead(timeout);
        }
    }

    public void setMessage(InputStreamMessage message) {
        this.message = message;
    }

    public void addHeader(String name, String value) {
        request.addHeader(name, value);
    }

    public HttpMethodRequest timeoutConnecting(TimeDelta delta) {
        setTimeoutConnecting(delta);
        return this;
    }
    public HttpMethodRequest timeoutChunkRead(TimeDelta delta) {
        setTimeoutChunkRead(delta);
        return this;
    }

    public HttpMethodRequest parameter(String name, String value) {
        addParameter(name, value);
        return this;
    }

    public HttpMethodRequest message(InputStreamMessage message) {
        setMessage(message);
        return this;
    }

    public HttpResponse call() throws IOException, HttpHostUnknownException, HttpTimeoutException, HttpProtocolException {
        // Every case returns, so the switch never falls through.
        switch(method) {
            case HEAD:return request.doHead();
            case GET:return request.doGet();
            case PUT:return request.doPut();
            case POST:
                if (message == null) {
                    return request.doPost();
                } else {
                    return request.doPost(message);
                }
            case DELETE:return request.doDelete();
        }
        // Java needs a return or a throw after a switch over an enum, even when every constant has
        // a case.
        throw new FatalException("Unknown Method");
    }

    @Override
    public void close() {
        // For a CommonsHttpRequest, this closes every response the request returned and every
        // client it created.
        request.close();
    }
}
