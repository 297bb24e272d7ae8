/*
 * Immutable byte payload exposed as an input message with a content type and filename. Every
 * openInputStream call wraps the same array in a new stream, so the message can be read any number
 * of times.
 */
package welmevia.shared.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ByteArrayInputStreamMessage implements MutableInputStreamMessage {

    private final byte[] bytes;
    private String contentType;
    /**
     * Defaults to an empty string, not null.
     */
    private String filename = "";

    public ByteArrayInputStreamMessage(String source, String contentType) {
        // The text is turned into bytes by IoUtil.toBytes, which is given the content type.
        this(IoUtil.toBytes(source, contentType), contentType);
    }

    public ByteArrayInputStreamMessage(byte[] bytes, String contentType) {
        this.bytes = bytes;
        this.contentType = contentType;
    }

    @Override
    public MutableInputStreamMessage setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    @Override
    public ByteArrayInputStreamMessage setFilename(String filename) {
        this.filename = filename;
        return this;
    }

    @Override
    public long getLength() {
        return bytes.length;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public String getFilename() {
        return filename;
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public boolean exists() {
        return true;
    }

    @Override
    public InputStream openInputStream() throws IOException {
        return new ByteArrayInputStream(bytes);
    }
}
