package welmevia.shared.io;

import welmevia.shared.util.Closable;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Delegates reads to a wrapped stream. Closing happens once: the wrapped stream is closed,
 * then the post-close listener runs (for example to release a connection or a channel).
 */
public class InputStreamWrapper extends FilterInputStream {
    // Makes close idempotent: the stream and the listener are closed at most once.
    private boolean closed = false;
    private Closable closePostListener = Closable.NULL;

    public InputStreamWrapper(InputStream stream) {
        super(stream);
    }

    /**
     * Opens the source's stream; closing the returned stream also closes the source when it is
     * Closable.
     */
    public static InputStreamWrapper newInstanceAndCloseSource(InputStreamSource source) throws IOException {
        InputStreamWrapper wrapper = new InputStreamWrapper(source.openInputStream());
        if (source instanceof Closable) {
            wrapper.withClosePostListener((Closable) source);
        }
        return wrapper;
    }

    public InputStreamWrapper withClosePostListener(Closable closePostListener) {
        this.closePostListener = closePostListener;
        return this;
    }

    @Override
    public synchronized void close() throws IOException {
        if (!closed) {
            closed = true;
            try {
                super.close();
            } finally {
                closePostListener.close();
            }
        }
    }
}
