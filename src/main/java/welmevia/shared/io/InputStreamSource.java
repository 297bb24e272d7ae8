package welmevia.shared.io;

import java.io.IOException;
import java.io.InputStream;

public interface InputStreamSource {

    /**
     * isRepeatable.
     *
     * @return true if stream can be opened multiple times
     */
    boolean isRepeatable();

    /**
     * Lets callers check for the data before opening it.
     */
    boolean exists();

    InputStream openInputStream() throws IOException;
}
