/*
 * Classpath resource exposed as a message with a fixed content type and the resource name as
 * filename. Its length is found by reading the resource once on first request and is then cached.
 */
package welmevia.shared.io;

import java.io.IOException;

public class ClasspathInputStreamMessage extends ClasspathInputStreamSource implements InputStreamMessage {


    private Long length = null;
    private final String contentType;


    public ClasspathInputStreamMessage(Class classloader, String filename,String contentType) {
        super(classloader,filename);
        this.contentType = contentType;
    }

    @Override
    public long getLength() {

        if (length == null) {
            try {
                // Reads the whole resource to count its bytes; a read failure becomes an unchecked
                // exception.
                length = IoUtil.readForLength(openInputStream());
            } catch (IOException e) {
                throw new RuntimeException("Cannot read for length \"" + getName() + "\"", e);
            }

        }

        return length;
    }

    @Override
    public String getFilename() {
        return getName();
    }

    @Override
    public String getContentType() {
        return contentType;
    }
}
