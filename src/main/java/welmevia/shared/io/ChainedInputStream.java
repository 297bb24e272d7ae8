/*
 * InputStream that reads a list of sources one after another as if they were one stream. The first
 * source is opened on the first read; when a source returns end of stream it is closed and the
 * next is opened, until the list runs out. Each read call returns data from a single source only,
 * so a bulk read may return fewer bytes at a source boundary.
 */
package welmevia.shared.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class ChainedInputStream extends InputStream {

    private List<? extends InputStreamSource> sources;

    private InputStream currentStream;
    /**
     * Index of the next source to open.
     */
    private int pos = 0;

    public ChainedInputStream(List<? extends InputStreamSource> sources) {
        this.sources = sources;
    }

    private boolean moveToNext() throws IOException {
        if (currentStream != null) currentStream.close();

        if (pos < sources.size()) {

            currentStream = sources.get(pos).openInputStream();
            pos++;
            return true;
        }
        currentStream = null;
        return false;
    }

    private void init() throws IOException {

        // Opens the first source lazily; with an empty list nothing is opened and reads return -1.
        if (pos == 0) moveToNext();

    }

    @Override
    public int read() throws IOException {
        init();
        while (currentStream != null) {
            int value = currentStream.read();
            if (value != -1) return value;

            moveToNext();
        }

        return -1;
    }

    @Override
    public int read(byte[] b) throws IOException {
        init();
        while (currentStream != null) {

            int value = currentStream.read(b);
            // A bulk read does not continue into the next source even if the buffer has room left.
            if (value != -1) return value;

            moveToNext();
        }

        return -1;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        init();
        while (currentStream != null) {

            int value = currentStream.read(b, off, len);
            if (value != -1) return value;

            moveToNext();
        }

        return -1;
    }

    @Override
    public long skip(long n) throws IOException {
        return super.skip(n);
    }

    @Override
    public int available() throws IOException {
        // Reports only what the current source has, not the whole chain.
        if (currentStream != null) return currentStream.available();
        return 0;
    }

    @Override
    public void close() throws IOException {

        // Closes just the open source; sources not yet reached were never opened.
        if (currentStream != null) currentStream.close();
    }

    @Override
    public boolean markSupported() {
        return false;
    }

}
