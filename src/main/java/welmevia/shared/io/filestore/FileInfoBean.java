/*
 * Holds a size, content type and existence flag fixed at construction and returns them unchanged
 * through the FileInfo getters; nothing is checked, so null values pass straight through.
 */
package welmevia.shared.io.filestore;

import welmevia.shared.io.SizeInBytes;

/**
 * Simple FileInfo implementation
 */
public class FileInfoBean implements FileInfo {

    private final SizeInBytes sizeInBytes;
    private final String contentType;
    private final boolean exists;


    public FileInfoBean(SizeInBytes sizeInBytes, String contentType, boolean exists) {
        this.sizeInBytes = sizeInBytes;
        this.contentType = contentType;
        this.exists = exists;
    }

    public SizeInBytes getSize() {
        return sizeInBytes;
    }

    public String getContentType() {
        return contentType;
    }

    public boolean exists() {
        return exists;
    }
}
