/*
 * Supplies file-backed streams to InputStreamResetableWrapper by opening the file again whenever a
 * stream is requested.
 */
package welmevia.shared.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResetableFileInputStream extends InputStreamResetableWrapper {
    private final File file;

    public ResetableFileInputStream(File file) {
        this.file = file;
    }

    /**
     * Ignores isFirst, so every call returns a fresh stream positioned at the start of the file.
     */
    @Override
    public InputStream openInputStream(boolean isFirst) throws IOException {
        return new FileInputStream(this.file);
    }

    @Override
    public String toString() {
        return "InputStream(" + file + ")";
    }
}
