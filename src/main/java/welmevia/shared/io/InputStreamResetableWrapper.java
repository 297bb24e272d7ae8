package welmevia.shared.io;

import welmevia.shared.util.TimeDelta;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * This class overcomes java io stream resetting oddities as a stream wrapper.
 */
public abstract class InputStreamResetableWrapper extends InputStream {
    private static final Logger log = Logger.getLogger(InputStreamResetableWrapper.class);
    private InputStream stream = null;
    /**
     * bytesReadPastMarkPoint counts bytes returned since the mark, and markPoint is the mark's
     * offset from the stream start.
     */
    private long bytesReadPastMarkPoint = 0;
    private long markPoint = 0;

    abstract public InputStream openInputStream(boolean isFirst) throws IOException;

    private void ensureStreamOpen() throws IOException {
        if (stream == null) {
            stream = openInputStream(true);
        }
    }

    @Override
    public final void reset() throws IOException {
        IOException lastEx = null;
        int attempts = 0;
        // Up to three attempts when reopening or skipping throws. A non-repeatable source ends the
        // loop at once without a retry.
        while (attempts < 3) {
            try {
                if (stream != null) {
                    stream.close();
                    stream = openInputStream(false);
                } else {
                    stream = openInputStream(true);
                }
                if (stream == null) {
                    lastEx = new IOException("Stream cannot is not repeatable, cannot be reset, " + this);
                } else {
                    long skipped = 0;
                    for (long toSkip = markPoint; toSkip > 0; toSkip -= skipped) {
                        skipped = stream.skip(toSkip);
                    }
                    if (log.isDebugEnabled())
                        log.debug("Reset to mark point " + markPoint + " after returning " + bytesReadPastMarkPoint + " bytes");
                    this.bytesReadPastMarkPoint = 0;
                    lastEx = null;
                }
                break;
            } catch (IOException ex) {
                attempts++;
                lastEx = ex;
                TimeDelta sleepTime = new TimeDelta().addMills(10 * (attempts ^ 3));
                log.debug(String.format("Sleeping (%s) before reset attempt #%s on stream(%s)", sleepTime, attempts, this));
                sleepTime.sleep();
            }
        }
        if (lastEx != null) {
            throw lastEx;
        }
    }

    @Override
    public final boolean markSupported() {
        return true;
    }

    @Override
    public final void mark(int readlimit) {
        // readlimit is ignored. Because reset reopens the stream, any distance read past the mark
        // can be undone.
        markPoint += this.bytesReadPastMarkPoint;
        this.bytesReadPastMarkPoint = 0;
        if (log.isDebugEnabled()) log.debug("Input stream marked at " + markPoint + " bytes");
    }

    @Override
    public final int available() throws IOException {
        ensureStreamOpen();
        return stream.available();
    }

    @Override
    public final void close() throws IOException {
        if (stream != null) {
            stream.close();
        }
    }

    @Override
    public final int read() throws IOException {
        ensureStreamOpen();
        int byteRead = stream.read();
        if (byteRead != -1) {
            bytesReadPastMarkPoint += 1;
            return byteRead;
        } else {
            return -1;
        }
    }

    @Override
    public final int read(byte[] b, int off, int len) throws IOException {
        ensureStreamOpen();
        int count = stream.read(b, off, len);
        // Only positive counts move the position, so -1 at end of stream leaves it unchanged.
        if (count > 0) {
            bytesReadPastMarkPoint += count;
        }
        return count;
    }

}
