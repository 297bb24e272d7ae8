/*
 * A writable target path that notifies a listener when content has been placed there. copyFrom and
 * moveFrom fill the path from another file and then fire the listener. close fires it as well, so
 * copying and then closing triggers it twice. Because it is an InputFile, the same path can be
 * read back.
 */
package welmevia.shared.io.stream;

import welmevia.shared.io.IoUtil;
import welmevia.shared.util.Closable;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

public class OutputFile extends InputFile implements Closable {
    private CloseListener closeListener;

    public OutputFile(File file, CloseListener closeListener) {
        this(file.getAbsolutePath(), closeListener);
    }

    public OutputFile(String fullPath, CloseListener closeListener) {
        super(fullPath);
        this.closeListener = closeListener;
    }

    public void copyFrom(String fullpath) throws IOException {
        this.copyFrom(new File(fullpath));
    }

    public void copyFrom(File file) throws IOException {
        IoUtil.copy(file, this.getFileObj());
        // The listener is notified only after a successful copy, and its failure reaches the
        // caller.
        this.closeListener.onOutputFileClose(this);
    }

    public void moveFrom(String fullpath) throws IOException {
        this.moveFrom(new File(fullpath));
    }

    public void moveFrom(File file) throws IOException {
        // The listener fires only if the move returned without throwing.
        IoUtil.moveForce(file, this.getFileObj());
        this.closeListener.onOutputFileClose(this);
    }

    @Override
    public void close() {
        // A listener error is rethrown unchecked, as Closable declares none. The listener must not
        // be null; use CloseListener.NULL instead.
        try {
            this.closeListener.onOutputFileClose(this);
        } catch (IOException ex) {
            throw new UncheckedIOException("Error closing:" + this, ex);
        }
    }

    interface CloseListener {
        void onOutputFileClose(OutputFile file) throws IOException;

        /**
         * A no-op listener for callers that need no notification.
         */
        CloseListener NULL = new CloseListener() {
            @Override
            public void onOutputFileClose(OutputFile file) {
            }
        };
    }
}
