/*
 * Adapts an open OutputStream to OutputStreamSource, returning that same instance on every call,
 * so whoever closes it closes the wrapped stream.
 */
package welmevia.shared.io;

import java.io.IOException;
import java.io.OutputStream;

public class OutputStreamWrappedSource implements OutputStreamSource {
    private final OutputStream stream;

    public OutputStreamWrappedSource(OutputStream stream) {
        this.stream = stream;
    }

    @Override
    public OutputStream openOutputStream() throws IOException {
        return stream;
    }
}
