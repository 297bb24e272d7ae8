package welmevia.shared.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * A wrapper class that only allows an InputStream to be opened once.
 * It ensures that the responsibility of closing the InputStream is left to the holder.
 */
public class InputStreamWrappedSource implements InputStreamSource {
    private InputStream stream;
    private boolean opened = false;

    public InputStreamWrappedSource(InputStream stream) {
        this.stream = stream;
    }

    /**
     * Synchronized so two threads cannot both get the single stream. Any second call always
     * throws.
     */
    public synchronized InputStream openInputStream() throws IOException {
        if (opened) {
            throw new IOException("Cannot Open InputStreamSource again, Already Opened");
        } else {
            opened = true;
            return stream;
        }
    }

    public boolean isRepeatable() {
        return false;
    }

    @Override
    public boolean exists() {
        // Always true, since the stream was handed in.
        return true;
    }
}
