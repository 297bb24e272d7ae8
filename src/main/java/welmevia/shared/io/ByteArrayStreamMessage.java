/*
 * In-memory message that is written through openOutputStream and then read back through
 * openInputStream. Reading copies the bytes written so far, so it can be repeated and sees later
 * writes. An optional close handler wraps the output stream. setLength only records an expected
 * size, while getLength always measures the bytes actually held.
 */
package welmevia.shared.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ByteArrayStreamMessage implements OutputStreamMessage, InputStreamMessage {
    private final ByteArrayOutputStream byteArray;
    private OutputStreamWrapper.CloseHandler outputCloseHandler = null;
    private long length;
    private String contentType;
    private String name = "ByteArray";

    public ByteArrayStreamMessage() {
        this(100);
    }
    public ByteArrayStreamMessage(InputStreamMessage message) throws IOException {
        // Sizes the buffer from the source length, cast to int, then copies the whole message in.
        this((int) message.getLength());
        copyIn(message);

    }
    public ByteArrayStreamMessage(int length) {
        this(new ByteArrayOutputStream(length));
    }

    public ByteArrayStreamMessage(ByteArrayOutputStream stream) {
        this.byteArray = stream;
        this.name = String.format("ByteArray(%s)",contentType);
    }

    public void setOutputStreamCloseHandler(OutputStreamWrapper.CloseHandler handler) {
        outputCloseHandler = handler;
    }

    public void copyIn(InputStreamMessage message) throws IOException {
        IoUtil.copy(message, this);
       // After a copy the name reflects the source message's toString.
       this.name = "ByteArray(" + message + ")";
    }

    public byte[] getBytes() {
        return byteArray.toByteArray();
    }

    @Override
    public boolean exists() {
        return true;
    }

    @Override
    public boolean isRepeatable() {

        return true;
    }

    @Override
    public InputStream openInputStream() throws IOException {

        // Each stream reads a fresh copy, so later writes do not affect streams already open.
        return new ByteArrayInputStream(getBytes());
    }


    @Override
    public long getLength() {
        // Measured from a full copy of the buffer.
        return byteArray.toByteArray().length;
    }
    public long getExpectedLength() {
        return length;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public String getFilename() {
        return "";
    }

    @Override
    public OutputStream openOutputStream() {
        // Without a handler the raw buffer stream is returned.
        if (outputCloseHandler != null) return new OutputStreamWrapper(byteArray).setCloseHandler(outputCloseHandler);
        return byteArray;
    }

    @Override
    public void setLength(long bytes) {
        this.length = bytes;
    }

    @Override
    public void setContentType(String mimeType) {
        this.contentType = mimeType;
    }

    @Override
    public String toString() {
        return name;
    }


}
