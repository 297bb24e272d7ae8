/*
 * Adapts an InputStreamMessage to FileData. The reference string serves as both reference and
 * filename, and size, length, content type, existence, repeatability and streams come from the
 * message. Because the size is wrapped afresh from the message's length on each call, it tracks
 * whatever the message reports.
 */
package welmevia.shared.io.filestore;

import welmevia.shared.io.InputStreamMessage;
import welmevia.shared.io.SizeInBytes;

import java.io.IOException;
import java.io.InputStream;

public class InputStreamMessageFileData implements FileData {
    private String reference;
    private InputStreamMessage message;

    public InputStreamMessageFileData(String reference, InputStreamMessage message) {
        this.reference = reference;
        this.message = message;
    }

    @Override
    public boolean isRepeatable() {
        return message.isRepeatable();
    }

    @Override
    public InputStream openInputStream() throws IOException {
        return message.openInputStream();
    }

    @Override
    public String getReference() {
        return reference;
    }

    @Override
    public SizeInBytes getSize() {
        return new SizeInBytes(message.getLength());
    }

    @Override
    public String getContentType() {
        return message.getContentType();
    }

    @Override
    public String getFilename() {
        return reference;
    }

    @Override
    public boolean exists() {
        return message.exists();
    }

    @Override
    public long getLength() {
        return message.getLength();
    }
}
