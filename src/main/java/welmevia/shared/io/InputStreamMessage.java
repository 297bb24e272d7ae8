package welmevia.shared.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * <p/>
 * Represents a message that can be read as a stream.
 * The message provides additional information about the source of the data, it's mime-type and length.
 * As well as the source name in the case where the data was originally sourced from a file.
 */
public interface InputStreamMessage extends InputStreamSource {
    /**
     * Represents an empty message of 0-length.
     * Generates blank streams
     */
    public static final InputStreamMessage NULL = new InputStreamMessage() {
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
            return true;
        }

        @Override
        public boolean exists() {
            // Reports that nothing exists even though it still opens as an empty stream.
            return false;
        }

        @Override
        public InputStream openInputStream() throws IOException {
            // A fresh empty stream on every call, which is why it can be repeatable.
            return new ByteArrayInputStream(new byte[0]);
        }
    };

    /**
     * IOCopy treats zero or less as an unknown length.
     */
    long getLength();

    String getContentType();

    String getFilename();
}
