/*
 * Reads from a URL, opening a fresh connection on every openInputStream call with a read timeout
 * that defaults to five seconds. exists() probes by opening and immediately closing a stream, so
 * it costs a full request and reports false on any IOException.
 */
package welmevia.shared.io;

import welmevia.shared.util.TimeDelta;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class NetworkInputStreamSource implements InputStreamSource {
    private final String urlString;
    private TimeDelta timeout = new TimeDelta().addSeconds(5L);

    public NetworkInputStreamSource(String url) {
        this.urlString = url;
    }

    public NetworkInputStreamSource timeout(TimeDelta delta) {
        this.timeout = delta;
        return this;
    }

    @Override
    public InputStream openInputStream() throws IOException {
        URL url = new URL(urlString);
        URLConnection connection = url.openConnection();
        // Only the read timeout is set, so connecting uses URLConnection's default. The
        // milliseconds are cast to int, so the delta must fit in an int.
        connection.setReadTimeout((int) timeout.getMills());
        return connection.getInputStream();
    }

    public TimeDelta getTimeout() {
        return timeout;
    }

    public String getUrl() {
        return urlString;
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public boolean exists() {
        InputStream stream = null;
        try {
            stream = openInputStream();
        } catch (IOException e) {
            // do nothing, leave stream = null
        }
        finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                // do nothing
            }
        }

        return (stream != null);
    }

    @Override
    public String toString() {
        return urlString;
    }
}
