/*
 * Exposes an Apache HttpClient response both as this package's HttpResponse and as a one-shot
 * InputStreamMessage. The status code is captured at construction, and headers are read from the
 * wrapped response when asked for. The body can be read once, either as a cached string or as a
 * stream. Closing the response directly, or reading it through getMessageAsString, releases the
 * request's connection, and only the first close does anything.
 */
package welmevia.shared.http;

import welmevia.shared.io.InputStreamMessage;
import welmevia.shared.io.InputStreamWrapper;
import welmevia.shared.io.IoUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.log4j.Logger;

/**
 * Wraps an Http response.  Users must call close when they are done with the response.
 */
public class CommonsHttpResponse implements HttpResponse, InputStreamMessage {
    protected final static org.apache.log4j.Logger log = Logger.getLogger(CommonsHttpResponse.class);

    /**
     * Read once in the constructor, so it stays available after the connection is released.
     */
    private final int code;

    private final org.apache.http.HttpResponse response;
    private final HttpRequestBase request;
    private boolean closed = false;
    private String responseBody;

    public CommonsHttpResponse(org.apache.http.HttpResponse httpResponse, HttpRequestBase request) {
        this.code = httpResponse.getStatusLine().getStatusCode();
        this.response = httpResponse;
        this.request = request;
        log.debug("OPENED " + this);
    }

    public int getResponseCode() {
        return code;
    }

    @Override
    public boolean isOk() {
        // Any 2xx code counts as ok: 204 is ok, while 301 and 404 are not.
        return 200 <= code && code < 300;
    }

    public String getStatusLine() {
        return response.getStatusLine().toString();
    }

    @Override
    public InputStreamMessage getMessage() {
        return this;
    }

    @Override
    public String getMessageAsString() {
        // Null means the body has not been read yet or the last read failed; once read, the cached
        // string is returned without touching the stream.
        if (responseBody == null) {
            try {
                responseBody = IoUtil.toString(response.getEntity().getContent(), null);
            } catch (IOException ex) {
                log.warn("Error reading stream");
                return null;
            } finally {
                // Runs on both success and failure, so the connection is released after the first
                // read attempt; later calls rely on the cached body.
                close();
            }
        }
        return responseBody;
    }

    @Override
    public Collection<String> getHeaderNames() {
        Header[] headers = response.getAllHeaders();
        // Guards against a null array. Otherwise names are listed in response order, with a repeat
        // for each repeated header.
        if (headers == null) {
            return Collections.emptyList();
        } else {
            List<String> headerNames = new ArrayList<>(headers.length);
            for (Header header : headers) {
                headerNames.add(header.getName());
            }
            return headerNames;
        }
    }

    @Override
    public String getHeader(String name) {
        // Looks only at the first header with this name; getHeaderValues splits that header into
        // its values.
        Header header = response.getFirstHeader(name);

        if (header == null) {
            return null;
        } else {
            return header.getValue();
        }
    }

    @Override
    public List<String> getHeaderValues(String name) {
        // Splits only the first header with this name into its comma-separated elements, so
        // "Accept: a, b" gives [a, b]. Further headers with the same name are not read.
        Header header = response.getFirstHeader(name);
        if (header == null) {
            // getHeader uses the same lookup, so it returns null here too and the result is an
            // empty list.
            String value = getHeader(name);
            if (value == null) {
                return Collections.emptyList();
            } else {
                return Collections.singletonList(value);
            }
        }
        String[] values = new String[header.getElements().length];
        int i = 0;
        for (HeaderElement element : header.getElements()) {
            values[i] = element.toString();
            i++;
        }
        return Arrays.asList(values);
    }

    @Override
    public String toString() {
        // String concatenation also handles a null URI.
        String uri = request.getURI() + "";
        return String.format("HttpResponse(%s %s)", request.getMethod(), uri);
    }

    @Override
    public boolean exists() {
        return true;
    }

    @Override
    public boolean isRepeatable() {
        // The response stream can only be read once
        return false;
    }

    @Override
    public long getLength() {
        // Passed straight from the entity, which reports a negative value when the length is
        // unknown.
        return response.getEntity().getContentLength();
    }

    @Override
    public String getContentType() {
        Header header = response.getFirstHeader("Content-Type");
        if (header == null) {
            return null;
        } else {
            return header.getValue();
        }
    }

    @Override
    public String getFilename() {
        return "";
    }

    @Override
    public InputStream openInputStream() throws IOException {
        InputStream stream = response.getEntity().getContent();
        // A missing stream becomes an empty one, so callers can read without checking for null.
        if (stream == null) {
            stream = new ByteArrayInputStream(new byte[0]);
        }
        // Registers this response as the post-close listener of the returned wrapper.
        return new InputStreamWrapper(stream).withClosePostListener(this);
    }

    @Override
    public void close() {
        // Guarded so releaseConnection and the log line run only once.
        if (!closed) {
            closed = true;
            this.request.releaseConnection();
            log.debug("CLOSED " + this);
        }
    }
}
