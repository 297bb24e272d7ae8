package welmevia.shared.io.filestore;

import welmevia.shared.io.SizeInBytes;

/**
 * simple wrapper class
 */
public class FileInfoWrapper implements FileInfo {

    /**
     * Every call, toString included, goes to the wrapped info; subclasses override single getters,
     * as FileRef does for the content type.
     */
    private final FileInfo fileInfo;

    /**
     * wraps an instance of FileInfo
     * @param fileInfo the file info to wrap
     */
    public FileInfoWrapper(FileInfo fileInfo) {
        this.fileInfo = fileInfo;
    }

    public SizeInBytes getSize() {
        return fileInfo.getSize();
    }

    public String getContentType() {
        return fileInfo.getContentType();
    }

    public boolean exists() {
        return fileInfo.exists();
    }


    public String toString() {
        return fileInfo.toString();
    }
}
