package welmevia.shared.io;

import welmevia.shared.concurrent.DfThread;
import welmevia.shared.io.stream.OutputStreamFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.io.output.NullOutputStream;
import org.apache.log4j.Logger;

/**
 * This class encapsulates a continuous copy operation between an input and output stream.
 * It can be bound to a range of various data inputs and outputs. And can run synchronously
 * or asynchronously.
 */
public class IOCopy implements Runnable {
    protected static final Logger log = Logger.getLogger(IOCopy.class);
    public enum ExceptionSource {
        INPUT, OUTPUT
    }
    /**
     * Released exactly once, when run() finishes with or without failure; waitToFinish blocks on
     * it.
     */
    private final CountDownLatch doneLatch = new CountDownLatch(1);
    private final InputStreamSource inputSource;
    private final OutputStreamSource outputSource;
    private int bufferSize = 1024;
    /**
     * Zero or less means the length is unknown, and the end-of-copy length check is skipped.
     */
    private long totalBytesExpected = 0;
    /**
     * Volatile because another thread reads the progress and result fields while start() runs the
     * copy.
     */
    private volatile long totalBytesRead = 0;
    private volatile boolean running = false;
    private volatile boolean done = false;
    private volatile IOException ex = null;
    private volatile ExceptionSource expectionSource = null;
    private String label = null;

    /**
     * Standard boilerplate to dump input to nothing.
     * The content of the input stream is read and discarded.
     *
     * @param input The inputStream to dump.
     * @return An IOCopy that can be ran synchronously or asynchronously.
     */
    public static IOCopy toNull(InputStream input) {
        return new IOCopy(input, NullOutputStream.INSTANCE);
    }

    /**
     * Standard boilerplate to dump input to nothing.
     * The content of the input source is read and discarded.
     *
     * @param input The input source to dump.
     * @return An IOCopy that can be ran synchronously or asynchronously.
     */
    public static IOCopy toNull(InputStreamSource input) {
        return new IOCopy(input, OutputStreamSource.NULL);
    }

    /**
     * Construct a copy object that can be ran asynchronously.
     * The length and the content type of the inMessage is
     * used as a suggestion for the output Message.
     *
     * @param inMessage  An InputStreamMessage.
     * @param outMessage An OutputStreamMessage which live/exist
     *                   until the IOCopy completes in Synchronous mode, or
     *                   until the IOCopy is finished in Asynchronous mode.
     */
    public IOCopy(InputStreamMessage inMessage, OutputStreamMessage outMessage) {
        this((InputStreamSource) inMessage, (OutputStreamSource) outMessage);
        // Only a positive length is passed on, so a length of 0 or -1 leaves the output's length
        // unset.
        this.totalBytesExpected = inMessage.getLength();
        if (totalBytesExpected > 0) {
            outMessage.setLength(inMessage.getLength());
        }
        //Set the outgoing content type to be the same as the incoming content type.
        String contentType = inMessage.getContentType();
        if (contentType != null) {
            outMessage.setContentType(contentType);
        }
    }

    /**
     * Construct a copy object that can be ran asynchronously.
     *
     * @param input  The stream to read from.
     * @param output The stream to write to.
     */
    public IOCopy(InputStream input, OutputStream output) {
        this(new InputStreamWrappedSource(input), new OutputStreamWrappedSource(output));
    }

    public IOCopy(InputStreamMessage input, OutputStreamFile output) throws IOException {
        // The output is opened here, in the constructor, with the input's content type, so an open
        // failure surfaces before any copy starts.
        this(input, new OutputStreamWrappedSource(output.openOutputStream(input.getContentType())));
    }

    public IOCopy(InputStreamSource input, OutputStream output) {
        this(input, new OutputStreamWrappedSource(output));
    }

    public IOCopy(InputStream input, OutputStreamSource output) {
        this(new InputStreamWrappedSource(input), output);
    }

    public IOCopy(InputStreamSource inputSource, OutputStreamSource outputSource) {
        this.inputSource = inputSource;
        this.outputSource = outputSource;
    }

    public IOCopy label(String label) {
        this.label = label;
        return this;
    }

    public void run() {
        InputStream input = null;
        OutputStream output = null;
        try {
            input = inputSource.openInputStream();
            output = outputSource.openOutputStream();
            byte[] buffer = new byte[bufferSize];
            int bytesRead = 0;
            // Copies until end of stream, and each chunk is flushed right after it is written.
            while ((bytesRead = readInto(input, buffer)) != -1) {
                totalBytesRead += bytesRead;
                writeTo(buffer, bytesRead, output);
            }
        } catch (IOException ex) {
            // Failures are logged only for labelled copies, but the exception is always kept for
            // hasException and invoke.
            if (label != null) {
                IOCopy.log.error(String.format("%s, %s %s:\"%s\"", label, expectionSource,
                        ex.getClass().getSimpleName(), ex.getMessage()));
            }
            this.ex = ex;
        } finally {
            // Also runs after a failure, so a copy cut short logs the shortfall as well, e.g.
            // 2,048 bytes expected against 1,024 read.
            if (totalBytesExpected > 0 && totalBytesExpected != totalBytesRead) {
                IOCopy.log.error(String.format("%s Bytes Expected:%,d, Bytes Read:%,d", label == null ? "" : label,
                        totalBytesExpected, totalBytesRead));
            }
            // Both streams go to IoUtil.close whatever the outcome, including streams passed in by
            // the caller.
            IoUtil.close(input);
            IoUtil.close(output);
            running = false;
            doneLatch.countDown();
            done = true;
        }
    }

    /**
     * Records the input as the failure side before rethrowing, so the log in run() can tell which
     * end failed.
     */
    private int readInto(InputStream input, byte[] buffer) throws IOException {
        try {
            return input.read(buffer);
        } catch (IOException ex) {
            this.ex = ex;
            this.expectionSource = ExceptionSource.INPUT;
            throw ex;
        }
    }

    private void writeTo(byte[] buffer, int bytesRead, OutputStream output) throws IOException {
        try {
            output.write(buffer, 0, bytesRead);
            output.flush();
        } catch (IOException ex) {
            this.ex = ex;
            this.expectionSource = ExceptionSource.OUTPUT;
            throw ex;
        }
    }

    /**
     * Run the copy synchronously make sure all is well and return the number of bytes copied.
     *
     * @return Returns the number of bytes copied.
     * @throws IOException The original exception causing the copy to fail.
     */

    public long invoke() throws IOException {
        // Runs on the calling thread and rethrows the stored exception instead of only recording
        // it.
        run();
        if (hasException()) {
            throw ex;
        }

        return getBytesReadCount();
    }

    public boolean isRunning() {
        return running;
    }

    public long getBytesReadCount() {
        return totalBytesRead;
    }

    public boolean isDone() {
        return done;
    }

    public boolean waitToFinish() throws InterruptedException {
        doneLatch.await();
        return done;
    }

    public boolean hasException() {
        return ex != null;
    }

    public IOException getException() {
        return ex;
    }

    public Thread start() {
        Thread thread;
        // The check and the set of running happen under the lock, so two concurrent calls cannot
        // both start a thread.
        synchronized (this) {
            if (running) {
                throw new IllegalThreadStateException("Already Running");
            }
            running = true;
            String name = "df-iocopy" + (label == null ? "" : ("(" + label + ")"));
            thread = new DfThread(this, name);
            thread.start();
        }
        return thread;
    }
}
