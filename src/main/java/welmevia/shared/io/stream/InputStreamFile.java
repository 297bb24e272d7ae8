/*
 * Defines a readable message that can also be handled as a local file. Callers can ask whether a
 * file is already present, obtain one, get its path, or hand it to an OutputStreamFile. close
 * releases whatever the implementation holds. NULL is a placeholder with no data: its stream is
 * empty and its length is zero. getFile, getFullPath and copyOrMoveTo throw IOException, while
 * getInputFile returns an InputFile with an empty path.
 */
package welmevia.shared.io.stream;

import welmevia.shared.io.InputStreamMessage;
import welmevia.shared.io.filestore.FileLocal;
import welmevia.shared.util.Closable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface InputStreamFile extends InputStreamMessage, Closable, FileLocal {

    /**
     * Reports whether a local file is available without building one.
     */
    boolean hasFile();

    @NotNull InputFile getInputFile() throws IOException;

    @Override
    @NotNull File getFile() throws IOException;

    @NotNull String getFullPath() throws IOException;

    /**
     * Implementations may move the data rather than copy it, after which this object refers to the
     * new location.
     */
    void copyOrMoveTo(OutputStreamFile dest) throws IOException;

    @Override
    void close();


    InputStreamFile NULL = new InputStreamFile() {
        @Override
        public boolean hasFile() {
            return false;
        }

        @Override
        public InputFile getInputFile() throws IOException {
            return new InputFile("");
        }

        @Override
        public File getFile() throws IOException {
            throw new IOException("File does not exist");
        }

        @NotNull
        @Override
        public String getFullPath() throws IOException {
            throw new IOException("File does not exist");
        }

        @Override
        public void copyOrMoveTo(OutputStreamFile dest) throws IOException {
            throw new IOException("File does not exist");
        }

        @Override
        public void close() {
        }

        public void flush() {
        }

        @Override
        public long getLength() {
            return 0;
        }

        @Override
        public String getContentType() {
            return "";
        }

        @Override
        public String getFilename() {
            return "";
        }

        @Override
        public boolean isRepeatable() {
            // Not repeatable, unlike the file-backed implementations.
            return false;
        }

        @Override
        public boolean exists() {
            return false;
        }

        @Override
        public InputStream openInputStream() throws IOException {
            return new ByteArrayInputStream(new byte[0]);
        }

        @Nullable
        @Override
        public <T> T unwrap(@NotNull Class<T> type) {
            return null;
        }
    };


}
