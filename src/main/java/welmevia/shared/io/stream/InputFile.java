/*
 * Refers to a file by a path string and opens a new buffered stream on each call, so the file can
 * be read repeatedly. Existence and length are looked up on disk at each call rather than cached.
 */
package welmevia.shared.io.stream;

import welmevia.shared.io.InputStreamSource;
import welmevia.shared.io.MimeType;
import welmevia.shared.io.SizeInBytes;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * File surface for InputStream
 */
public class InputFile implements InputStreamSource {
    private final String fullPath;

    public InputFile(File file) {
        this(file.getAbsolutePath());
    }

    public InputFile(String fullPath) {
        this.fullPath = fullPath;
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public InputStream openInputStream() throws IOException {
        return new BufferedInputStream(new FileInputStream(fullPath));
    }

    @Override
    public String toString() {
        return this.getFullPath();
    }

    public File getFileObj() {
        return new File(this.fullPath);
    }

    /**
     * @return full path
     */
    public String getFullPath() {
        return this.fullPath;
    }

    @Override
    public boolean exists() {
        return (new File(this.fullPath).exists());
    }

    public long getLength() {
        return (new File(this.fullPath).length());
    }

    public final SizeInBytes getSizeInBytes() {
        return new SizeInBytes(getLength());
    }

    /**
     * True for a missing file as well as for a zero-length one.
     */
    public final boolean isEmpty() {
        return !this.exists() || this.getLength() == 0L;
    }

    /**
     * Also throws for a file that exists but is empty, with the same 'file not exists' suffix.
     */
    public void require(String errorMessage) throws IOException {
        if (isEmpty()) {
            throw new IOException(errorMessage + ", file not exists");
        }
    }

    public MimeType getMimeType() {
        return MimeType.fromString(new File(this.fullPath).getName());
    }

    /**
     * Only the path is lower-cased, so the extension must be given in lower case and without the
     * dot. For example, 'csv' matches report.CSV, while 'CSV' never matches anything.
     */
    public boolean isFileType(String fileExt) {
        return this.fullPath.toLowerCase().endsWith("." + fileExt);
    }
}
