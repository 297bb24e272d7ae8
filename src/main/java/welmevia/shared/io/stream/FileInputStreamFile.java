/*
 * Exposes a plain local file as an InputStreamFile. The file itself holds the data, so streams are
 * opened on it directly and it can be reread. The content type is either given or looked up by
 * file name via MimeType, and falls back to the unknown type when null. The file reference changes
 * only when copyOrMoveTo hands it to a destination that returns a new location.
 */
package welmevia.shared.io.stream;

import welmevia.shared.io.MimeType;
import welmevia.shared.io.ResetableFileInputStream;
import welmevia.shared.util.Wrapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class FileInputStreamFile implements InputStreamFile, Wrapper {
    /**
     * Not final, because copyOrMoveTo replaces it when the destination returns a new file.
     */
    private File file;
    private final String contentType;

    /**
     * @param fullname full file name
     */
    public FileInputStreamFile(String fullname) {
        this(new File(fullname), MimeType.fromString(fullname).type);
    }

    /**
     * @param fullname    full path + name of file
     * @param contentType mime type
     */
    public FileInputStreamFile(String fullname, String contentType) {
        this(new File(fullname), contentType);
    }

    public FileInputStreamFile(File file) {
        this(file, MimeType.fromString(file.getName()).type);
    }

    public FileInputStreamFile(File file, String contentType) {
        this.file = file;
        // A null type, whether passed in directly or produced by the name lookup, becomes the
        // unknown MIME type.
        this.contentType = contentType == null ? MimeType.UNKNOWN_MIME_TYPE.type : contentType;
    }

    @Override
    public <T> T unwrap(Class<T> type) {
        // Only File or one of its subclasses gets an answer; any other requested type gets null.
        if (File.class.isAssignableFrom(type)) {
            return type.cast(this.file);
        }
        return null;
    }

    @Override
    public boolean hasFile() {
        // True even when the file is absent on disk; exists checks that.
        return true;
    }

    @Override
    public InputFile getInputFile() throws IOException {
        return new InputFile(this.file);
    }

    @Override
    public File getFile() throws IOException {
        return file;
    }

    @Override
    public String getFullPath() {
        return file.getAbsolutePath();
    }

    @Override
    public void copyOrMoveTo(OutputStreamFile dest) throws IOException {
        File newFile = dest.fromFile(this.contentType, this.file);
        // A null result keeps this object pointing at its current file.
        if (newFile != null) {
            this.file = newFile; //the file now lives at the new location
        }
    }

    @Override
    public InputStream openInputStream() throws FileNotFoundException {
        return new ResetableFileInputStream(file);
    }

    @Override
    public long getLength() {
        return file.length();
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public String getFilename() {
        // Returns the absolute path, the same value as getFullPath.
        return file.getAbsolutePath();
    }

    @Override
    public boolean exists() {
        return file.exists();
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    /**
     * Nothing is held open between calls, so there is nothing to release.
     */
    @Override
    public void close() {
    }

    @Override
    public String toString() {
        return this.file.toString();
    }

}
