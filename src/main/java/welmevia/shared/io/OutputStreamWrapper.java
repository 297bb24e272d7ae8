/*
 * Forwards every write and flush straight to the wrapped stream, while close goes through a
 * pluggable CloseHandler and is then followed by the onAfterClose callback. Both setters return
 * the wrapper for chaining and only take effect if called before close. Writes are not checked
 * against the closed flag, so after close they still reach the wrapped stream, and whether they
 * succeed depends on that stream and the handler used.
 */
package welmevia.shared.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Delegates writes to a wrapped stream. Closing happens once, through
 * the CloseHandler, followed by the onAfterClose callback.
 */
@SuppressWarnings({"UnusedDeclaration"})
public class OutputStreamWrapper extends OutputStream {
    private final OutputStream stream;
    // Guarded by the synchronized close, so concurrent close calls run the handler at most once.
    private boolean closed = false;
    // By default close closes the wrapped stream; DO_NOTHING leaves it open for its owner.
    private CloseHandler closeHandler =  CloseHandler.CLOSE_STREAM;
    private Closeable onAfterClose = new Closeable() {
        @Override
        public void close() throws IOException {
            // do nothing
        }
    };

    public OutputStreamWrapper(OutputStream stream) {
        this.stream = stream;
    }

    public OutputStreamWrapper setCloseHandler(CloseHandler closeHandler) {
        this.closeHandler = closeHandler;
        return this;
    }

    public OutputStreamWrapper onAfterClose(Closeable closeable) {
        this.onAfterClose = closeable;
        return this;
    }

    @Override
    public void write(int b) throws IOException {
        stream.write(b);
    }

    @Override
    public void write(byte b[]) throws IOException {
        stream.write(b);
    }

    @Override
    public void write(byte b[], int off, int len) throws IOException {
        stream.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        stream.flush();
    }

    @Override
    public synchronized void close() throws IOException {
        if (!closed) {
            closeHandler.closeOutputStream(stream);
            // The flag is set only after the handler returns, so if the handler throws, a later
            // close retries it. It is set before onAfterClose runs, so a failing callback is not
            // run again.
            closed = true;
            onAfterClose.close();
        }
    }

    public interface CloseHandler {
        public static final CloseHandler CLOSE_STREAM = new CloseHandler() {
            @Override
            public void closeOutputStream(OutputStream stream) throws IOException {
                stream.close();
            }
        };

        /**
         * Leaves the wrapped stream open while still letting onAfterClose fire.
         */
        public static final CloseHandler DO_NOTHING = new CloseHandler() {
            @Override
            public void closeOutputStream(OutputStream stream) throws IOException {
            }
        };

        void closeOutputStream(OutputStream stream) throws IOException;
    }
}
