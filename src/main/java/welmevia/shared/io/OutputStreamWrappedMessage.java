/*
 * Adapts an already open OutputStream to OutputStreamMessage. Length and content type are only
 * stored so callers can read them back; nothing is sent to the stream.
 */
package welmevia.shared.io;

import java.io.IOException;
import java.io.OutputStream;

public class OutputStreamWrappedMessage implements OutputStreamMessage {

    private final OutputStream stream;
    private long length;
    private String contentType;

    public OutputStreamWrappedMessage(OutputStream stream) {
        this.stream = stream;
    }

    public long getLength() {
        return length;
    }

    public String getContentType() {
        return contentType;
    }

    @Override
    public OutputStream openOutputStream() throws IOException {        
        // The same instance is returned on every call, so after one IoUtil copy has closed it, a
        // second copy into this message has no open stream to write to.
        return stream;
    }

    @Override
    public void setLength(long bytes) {
        length = bytes;
    }

    @Override
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    @Override
    public String toString() {
        return stream.toString();
    }        
}
