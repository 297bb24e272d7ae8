/*
 * Decorates an InputStreamMessage so its content type and filename can be changed without touching
 * the wrapped message, while length, repeatability, existence and stream opening are still read
 * from the wrapped message.
 */
package welmevia.shared.io;

import welmevia.shared.util.Wrapper;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStreamMessage wrapper
 */
public class InputStreamMessageWrapper implements MutableInputStreamMessage, Wrapper {
    private final InputStreamMessage message;
    private String contentType;
    private String name;

    /**
     * Content type and filename are copied once here, so later changes to the wrapped message's
     * values are not seen through this wrapper.
     */
    public InputStreamMessageWrapper(InputStreamMessage message) {
        this.message = message;
        this.contentType = message.getContentType();
        this.name = message.getFilename();
    }

    @Override
    public <T> T unwrap(Class<T> type) {
        return Wrapper.Util.unwrap(message, type);
    }

    /**
     * Returns the wrapper itself so setters can be chained.
     */
    @Override
    public InputStreamMessageWrapper setFilename(String name) {
        this.name = name;
        return this;
    }

    @Override
    public InputStreamMessageWrapper setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public long getLength() {
        return message.getLength();
    }

    public String getContentType() {
        return contentType;
    }

    public String getFilename() {
        return name;
    }

    @Override
    public boolean isRepeatable() {
        return message.isRepeatable();
    }

    @Override
    public boolean exists() {
        return message.exists();
    }

    @Override
    public InputStream openInputStream() throws IOException {
        return message.openInputStream();
    }
}
