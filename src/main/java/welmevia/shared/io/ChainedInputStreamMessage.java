/*
 * Chains several sources into one message and keeps a running total of their byte lengths. Each
 * add method first updates the total, then delegates to the parent to append the source. A single
 * source of unknown length (-1) makes the whole length -1 for good.
 */
package welmevia.shared.io;

import java.io.File;
import java.util.List;

/**
 * Chain together multiple sources
 */
public class ChainedInputStreamMessage extends ChainedInputStreamSource implements InputStreamMessage {

    private String contentType;
    private String filename;


    /**
     * Sum of the parts, or -1 once any part is unknown; starts at 0 for an empty chain.
     */
    private long length;


    public ChainedInputStreamMessage(String contentType, List<InputStreamMessage> messages) {
        super(messages);
        for (InputStreamMessage message : messages) {
            appendLen(message.getLength());
        }
        this.contentType = contentType;
    }

    public ChainedInputStreamMessage(String contentType) {
        this.contentType = contentType;
    }

    public ChainedInputStreamMessage setFilename(String filename) {
        this.filename = filename;
        return this;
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
        return filename;
    }

    private void appendLen(long len) {
        // Once -1, later additions cannot restore a length: 10, then -1, then 5 gives -1.
        if (len == -1) length = -1;

        else if (length > -1) length = length + len;
    }

    @Override
    public ChainedInputStreamMessage addString(String text) {
        // Counts bytes with the platform default charset.
        appendLen(text.getBytes().length);
        super.addString(text);
        return this;
    }

    public ChainedInputStreamMessage addFile(File file, long len) {
        appendLen(len);
        super.addFile(file);
        return this;
    }

    @Override
    public ChainedInputStreamMessage addFile(File file) {
        return addFile(file, file.length());
    }

    public ChainedInputStreamMessage addStreamSource(InputStreamSource source, long len) {
        appendLen(len);
        super.addStreamSource(source);
        return this;
    }

    @Override
    public ChainedInputStreamMessage addStreamSource(InputStreamSource source) {
        // A source without a known length makes the total unknown.
        return addStreamSource(source, -1);
    }

    public ChainedInputStreamMessage addStreamMessage(InputStreamMessage message) {
        return addStreamSource(message, message.getLength());
    }
}
