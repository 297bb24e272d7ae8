/*
 * Resolves a location string by its prefix to a file, classpath or network input source, built on
 * first use and then cached; every InputStreamSource call and toString goes to that cached source.
 */
package welmevia.shared.io;

import java.io.IOException;
import java.io.InputStream;

public class InputStreamLocator implements InputStreamSource {
    public String url;
    private InputStreamSource streamSource;

    public InputStreamLocator(String url) {
        this.url = url;
    }

    /**
     * Prefix lengths are stripped, "file:" being 5 characters, "classpath:" 10 and "class:" 6; any
     * other string, including one with no scheme at all, goes to the network source.
     */
    protected InputStreamSource getStreamSource() {
        if (streamSource == null) {
            if (url.startsWith("file:")) {
                streamSource = new FileInputStreamSource(url.substring(5));
            } else if (url.startsWith("classpath:")) {
                streamSource = new ClasspathInputStreamSource(getClass(), url.substring(10));
            } else if (url.startsWith("class:")) {
                streamSource = new ClasspathInputStreamSource(getClass(), url.substring(6));

            } else {
                streamSource = new NetworkInputStreamSource(url);
            }
        }
        return streamSource;
    }

    @Override
    public InputStream openInputStream() throws IOException {
        return getStreamSource().openInputStream();
    }

    @Override
    public boolean isRepeatable() {
        return getStreamSource().isRepeatable();
    }

    @Override
    public boolean exists() {
        return getStreamSource().exists();
    }

    /**
     * Local means anything not resolved to the network source, so file and classpath locations
     * both count.
     */
    public boolean isLocal() {
        return !(getStreamSource() instanceof NetworkInputStreamSource);
    }

    public String toString() {
        return getStreamSource().toString();
    }
}
