/*
 * Adds a content type, fixed at construction, to a file-backed input source.
 */
package welmevia.shared.io;

import java.io.File;

public class FileInputStreamMessage extends FileInputStreamSource implements InputStreamMessage {

    private final String contextType;

    public FileInputStreamMessage(File file, String contextType) {
        super(file);

        this.contextType = contextType;
    }

    @Override
    public String getContentType() {
        return this.contextType;
    }

}
