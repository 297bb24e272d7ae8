/*
 * Decorates an HttpResponse by passing every read call straight to the wrapped response and adding
 * one extra Closable that is closed along with it. The static helpers combine and wrap both build
 * the wrapper through onClose. Calling onClose again replaces the attached Closable instead of
 * adding a second one.
 */
package welmevia.shared.http;

import welmevia.shared.io.InputStreamMessage;
import welmevia.shared.util.Closable;

import java.util.Collection;
import java.util.List;

public class HttpResponseWrapper implements HttpResponse {

    /**
     * Identical to wrap; both names lead to the same construction.
     */
    public static HttpResponse combine(HttpResponse response, Closable closable) {
        return wrap(response, closable);
    }

    public static HttpResponse wrap(HttpResponse response, Closable closable) {
        return new HttpResponseWrapper(response).onClose(closable);
    }

    /**
     * Stays null until onClose is called; close then closes only the wrapped response.
     */
    private Closable closable;
    private final HttpResponse response;

    public HttpResponseWrapper(HttpResponse response) {
        this.response = response;
    }

    public HttpResponseWrapper(HttpResponse response, Closable closable) {
        this(response);
        onClose(closable);
    }

    /**
     * Returns this so the call can follow the constructor, as wrap does.
     */
    public HttpResponseWrapper onClose(Closable closable) {
        this.closable = closable;
        return this;
    }

    @Override
    public int getResponseCode() {
        return response.getResponseCode();
    }

    @Override
    public boolean isOk() {
        return response.isOk();
    }

    @Override
    public String getStatusLine() {
        return response.getStatusLine();
    }

    @Override
    public InputStreamMessage getMessage() {
        return response.getMessage();
    }

    @Override
    public String getMessageAsString() {
        return response.getMessageAsString();
    }

    @Override
    public Collection<String> getHeaderNames() {
        return response.getHeaderNames();
    }

    @Override
    public String getHeader(String key) {
        return response.getHeader(key);
    }

    @Override
    public List<String> getHeaderValues(String key) {
        return response.getHeaderValues(key);
    }

    @Override
    public void close() {
        // Closes the wrapped response first, then the attached closable if one was set.
        response.close();
        if (closable != null)
            closable.close();


    }
}
