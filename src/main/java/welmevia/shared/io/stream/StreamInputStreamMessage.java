/*
 * Adapts one already-open InputStream, with a given length, content type and optional name, to
 * InputStreamMessage. It is not repeatable: openInputStream hands back the same stream every time,
 * so its data can be read only once, which is why StreamInputStreamFile copies such messages to a
 * local file when it is constructed.
 */
package welmevia.shared.io.stream;

import welmevia.shared.io.InputStreamMessage;

import java.io.IOException;
import java.io.InputStream;

public class StreamInputStreamMessage implements InputStreamMessage {

    private final InputStream stream;
    private final long length;
    private final String contentType;
    private final String name;

    public StreamInputStreamMessage(InputStream stream, long length, String contentType) {
        // Leaves the name null, so getFilename returns null.
        this(stream, length, contentType, null);
    }

    public StreamInputStreamMessage(InputStream stream, long length, String contentType, String name) {
        this.stream = stream;
        this.length = length;
        this.contentType = contentType;
        this.name = name;
    }

    @Override
    public long getLength() {
        return length;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public String getFilename() {
        return name;
    }

    @Override
    public boolean isRepeatable() {
        // Tells StreamInputStreamFile to copy the data to a local file straight away.
        return false;
    }

    @Override
    public boolean exists() {
        return (length > 0); // TODO incorrect if contentLength not set
    }

    @Override
    public InputStream openInputStream() throws IOException {
        // Stream does not support repeat -> always the same
        return stream;
    }
}
