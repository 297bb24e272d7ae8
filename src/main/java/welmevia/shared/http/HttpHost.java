/*
 * Holds a base URL and a request factory and derives new hosts and requests from them. Path
 * methods return new HttpHost objects instead of changing this one, and those new objects start
 * with no timeouts. Request methods join the base URL and a resource with "/", create the request
 * through the factory, and apply the connect and read timeouts when they are set. The newX helpers
 * wrap such requests in an HttpMethodRequest for a chosen HttpMethod.
 */
package welmevia.shared.http;

import welmevia.shared.collection.Pair;
import welmevia.shared.util.StringUtil;
import welmevia.shared.util.TimeDelta;

import java.io.Serializable;

/**
 * Represents a HTTP server and a context path in that server.
 * Provides convenience methods for calling the server.
 */
public class HttpHost implements Serializable {
    private HttpRequestFactory requestFactory;
    /**
     * Null means unset, in which case the request's own defaults apply.
     */
    private TimeDelta timeoutConnecting = null;
    private TimeDelta timeoutChunkRead = null;
    private String urlRoot;

    public HttpHost(HttpRequestFactory requestFactory, String urlRoot) {
        this.requestFactory = requestFactory;
        this.urlRoot = urlRoot;
    }

    public HttpHost newUrl(String url) {
        // Keeps only the factory; the timeouts are not carried over.
        return new HttpHost(requestFactory, url);
    }

    public HttpHost newPath(String path) {
        // take the existing url path and remove everything after the host name
        int posDS = urlRoot.indexOf("//");
        int pos = urlRoot.indexOf("/", posDS < 0 ? 0 : posDS + 2);
        if (pos < 0) {
            pos = urlRoot.length();
        }
        String hostname = urlRoot.substring(0, pos);

        // The result drops the old path and joins the given path after the host with
        // StringUtil.combine.
        return new HttpHost(requestFactory, StringUtil.combine(hostname, "/", path));
    }

    public HttpHost setTimeoutConnecting(TimeDelta timeoutConnecting) {
        this.timeoutConnecting = timeoutConnecting;
        return this;
    }

    public TimeDelta getTimeoutConnecting() {
        return timeoutConnecting;
    }

    public HttpHost setTimeoutChunkRead(TimeDelta timeoutChunkRead) {
        this.timeoutChunkRead = timeoutChunkRead;
        return this;
    }

    /**
     * @param resource Must not have a "/" at the start or end
     */
    public HttpHost newSubPath(String resource) {
        return new HttpHost(requestFactory, StringUtil.combine(urlRoot, "/", resource));
    }

    public String getPath() {
        return urlRoot;
    }

    public Pair<HttpHost, String> getParentAndLastToken() {
        // Splits at the last "/"; when there is no second part, this host is returned with a null
        // token.
        String[] parts = StringUtil.splitAtFromRight(urlRoot, "/");
        if (parts[1] == null) {
            return new Pair<>(this, null);
        } else {
            return Pair.newInstance(newUrl(parts[0]), parts[1]);
        }
    }

    public HttpHost newEnsureEndsWith(String str) {
        String url = StringUtil.ensureEndsWith(urlRoot, str);
        return newUrl(url);
    }

    /**
     * @param resource Must not have a "/" at the start or end
     */
    public HttpRequest newRequest(String resource) {
        String url = StringUtil.combine(urlRoot, "/", resource);
        HttpRequest request = requestFactory.newRequest(url);
        // Timeouts are set only when configured, so a null leaves the factory's request defaults
        // in place.
        if (timeoutConnecting != null) {
            request.setTimeoutConnecting(timeoutConnecting);
        }
        if (timeoutChunkRead != null) {
            request.setTimeoutChunkRead(timeoutChunkRead);
        }
        return request;

    }

    public HttpRequest newRequest() {
        // Uses the base URL as is and does not apply the timeouts; newMethod applies them
        // afterwards.
        return requestFactory.newRequest(urlRoot);
    }

    public HttpMethodRequest newHead() {
        return newMethod(HttpMethod.HEAD);
    }
    public HttpMethodRequest newHead(String resource) {
        return newMethod(resource, HttpMethod.HEAD);
    }

    public HttpMethodRequest newGet(String resource) {
        return newMethod(resource, HttpMethod.GET);
    }

    public HttpMethodRequest newGet() {
        return newMethod(HttpMethod.GET);
    }

    public HttpMethodRequest newPut(String resource) {
        return newMethod(resource, HttpMethod.PUT);
    }

    public HttpMethodRequest newPost(String resource) {
        return newMethod(resource, HttpMethod.POST);
    }
    public HttpMethodRequest newPost() {
        return newMethod(HttpMethod.POST);
    }



    public HttpMethodRequest newDelete(String resource) {
        return newMethod(resource, HttpMethod.DELETE);
    }

    public HttpMethodRequest newMethod(HttpMethod method) {
        // timeoutConnecting and timeoutChunkRead ignore null, so unset timeouts leave the
        // request's defaults.
        return new HttpMethodRequest(newRequest(), method)
                .timeoutConnecting(timeoutConnecting)
                .timeoutChunkRead(timeoutChunkRead);
    }

    public HttpMethodRequest newMethod(String resource, HttpMethod method) {
        HttpRequest request = newRequest(resource);
        return new HttpMethodRequest(request, method)
                .timeoutConnecting(timeoutConnecting)
                .timeoutChunkRead(timeoutChunkRead);
    }

    public String getUrl() {
        return urlRoot;
    }

    @Override
    public String toString() {
        return urlRoot;
    }
}
