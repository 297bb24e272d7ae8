/*
 * Adapts a servlet request to the RestRequest interface used by RestRouter, mostly by passing each
 * accessor on to the HttpServletRequest. It also rebuilds the base URL from the scheme, host, port
 * and the request URI minus its path info, and copies single-valued parameters into an SMap. The
 * body is the servlet input stream, so it can be read only once.
 */
package welmevia.shared.rest;

import welmevia.shared.collection.SMap;
import welmevia.shared.http.HttpUtil;
import welmevia.shared.transform.TransformException;
import welmevia.shared.util.IpAddress;
import welmevia.shared.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

public class ServletRestRequest implements RestRequest {
    public static final String USER_AGENT_KEY = "User-Agent";
    private final HttpServletRequest request;

    public ServletRestRequest(HttpServletRequest request) {
        this.request = request;
    }

    @Override
    public String getRequestMethod() {
        return request.getMethod();
    }

    @Override
    public String getBaseUrl() {
        StringBuilder builder = new StringBuilder();

        builder.append(request.getScheme()).append("://");

        builder.append(request.getServerName());

        int port = request.getServerPort();

        if (port != 80) {
            builder.append(":").append(port);
        }

        try {
            // Every Java platform supports UTF-8, so the catch below only wraps a checked
            // exception.
            String uri = URLDecoder.decode(request.getRequestURI(), "UTF-8");

            if (request.getPathInfo() != null) {
                // The path info's length is passed as a negative end to StringUtil.substring so
                // the base stops before the path info; without path info, nothing after host and
                // port is added.
                String requestBase = StringUtil.substring(uri, 0, -request.getPathInfo().length());

                builder.append(requestBase);
            }

            return builder.toString();
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public String getRequestPath() {
        return request.getPathInfo();
    }

    @Override
    public String getUserAgent() {
        return request.getHeader(USER_AGENT_KEY);
    }

    @Override
    public IpAddress getIpAddress() {
        return new IpAddress(HttpUtil.INSTANCE.getClientAddress(request));
    }

    @Override
    public String getTraceId() {
        return HttpUtil.INSTANCE.getAwsTraceId(request);
    }

    @Override
    public String getUrl() {
        return request.getRequestURL().toString();
    }

    @Override
    public String getParameter(String name) {
        return request.getParameter(name);
    }

    @Override
    public void writeParameters(SMap map) throws TransformException {
        for (Enumeration nameIt = request.getParameterNames(); nameIt.hasMoreElements(); ) {
            String name = (String) nameIt.nextElement();

            String[] values = request.getParameterValues(name);

            // Every parameter must have exactly one value; e.g. "?a=1&a=2" throws
            // UnsupportedOperationException, which the router's default handlers do not match, so
            // it becomes a 500.
            if (values.length != 1) {
                throw new UnsupportedOperationException("Many values for single parameter not supported");
            } else {
                map.put(name, values[0]);
            }
        }
    }

    @Override
    public long getLength() {
        // The servlet API returns -1 when the length is unknown, and it is widened here to long.
        return request.getContentLength();
    }

    @Override
    public String getContentType() {
        return request.getContentType();
    }

    @Override
    public String getFilename() {
        return getRequestPath();
    }

    @Override
    public boolean isRepeatable() {
        // The servlet input stream can be read only once.
        return false;
    }

    @Override
    public boolean exists() {
        return true;
    }


    @Override
    public InputStream openInputStream() throws IOException {
        return request.getInputStream();
    }
}
