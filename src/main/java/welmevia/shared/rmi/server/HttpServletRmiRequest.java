/*
 * Presents a servlet request as an RmiRequest and also as the request's own body message, so
 * getMessage returns this same object. Method, resource, parameters, length, content type and body
 * stream are all read directly from the wrapped HttpServletRequest. The resource is the request's
 * path info, which is also reported as the file name.
 */
package welmevia.shared.rmi.server;

import welmevia.shared.collection.CollectionUtil;
import welmevia.shared.io.InputStreamMessage;
import welmevia.shared.jetty.JettyUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class HttpServletRmiRequest implements RmiRequest, InputStreamMessage {
    private static final Logger log = Logger.getLogger(HttpServletRmiRequest.class);
    private final HttpServletRequest request;

    public HttpServletRmiRequest(HttpServletRequest request) {
        this.request = request;
    }

    @Override
    public InputStreamMessage getMessage() throws IOException {
        return this;
    }

    @Override
    public String getMethod() {
        return request.getMethod();
    }

    @Override
    public String getResource() {
        return request.getPathInfo();
    }

    @Override
    public String getParameter(String name) {
        // Parameter names are matched through JettyUtil's case-insensitive lookup.
        return JettyUtil.getParameterIgnoreCase(request, name);
    }

    @Override
    public Set<String> getParameterNames() {
        // Copies the names into a TreeSet, so they are returned sorted in natural string order
        // without duplicates.
        return CollectionUtil.toSet(request.getParameterNames(), new TreeSet());
    }

    @Override
    public String toString() {
        return String.format("%s:%s", getMethod(), getResource());
    }

    @Override
    public boolean isRepeatable() {
        // Not repeatable, because the body comes from the servlet input stream, which can be read
        // only once.
        return false;
    }

    @Override
    public long getLength() {
        // getContentLength returns -1 when the length is unknown, and that value is passed
        // through, widened to long.
        return request.getContentLength();
    }

    @Override
    public String getContentType() {
        return request.getContentType();
    }

    @Override
    public String getFilename() {
        return getResource();
    }

    @Override
    public InputStream openInputStream() throws IOException {
        return request.getInputStream();
    }

    @Override
    public boolean exists() {
        return true;
    }
}
