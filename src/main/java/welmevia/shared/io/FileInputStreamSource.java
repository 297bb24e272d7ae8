/*
 * Exposes a file as a repeatable input source: each openInputStream call opens a new stream on the
 * same file, and unwrap gives access to the File itself.
 */
package welmevia.shared.io;

import welmevia.shared.util.Wrapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class FileInputStreamSource implements InputStreamSource, Wrapper {

    private File file;

    public FileInputStreamSource(String filePath) {
        this(new File(filePath));
    }

    public FileInputStreamSource(File file) {
        this.file = file;
    }

    @Override
    public <T> T unwrap(Class<T> type) {
        // Matches when the wrapped file is an instance of the requested type. Other types give null.
        if (type.isInstance(this.file)) {
            return type.cast(this.file);
        }
        return null;
    }

    @Override
    public InputStream openInputStream() throws IOException {
        // A new stream per call, which the caller must close, is what lets the source be read more
        // than once.
        return new ResetableFileInputStream(this.file);
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public boolean exists() {
        return this.file.exists();
    }

    public String getFilename() {
        return file.getAbsolutePath();
    }

    public long getLength() {
        // File.length gives 0 for a missing file, so check exists first when that matters.
        return file.length();
    }

    @Override
    public String toString() {
        return "file:" + this.file;
    }

}
