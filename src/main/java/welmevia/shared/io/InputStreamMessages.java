/*
 * Static factories that turn files, strings, raw streams, file references and classpath resources
 * into InputStreamMessage objects, most of them mutable so callers can then set content type and
 * filename. Stream-based factories wrap the stream in a source that opens only once, while the
 * file factory marks its message as repeatable. Several factories end in the private
 * WrappingInputStreamMessage, which pairs a source with a length and repeatable flag fixed at
 * creation.
 */
package welmevia.shared.io;

import welmevia.shared.io.filestore.FileRef;
import welmevia.shared.io.filestore.FileRefInputStreamMessage;
import welmevia.shared.util.Wrapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class InputStreamMessages {
    public static final String UTF8 = "UTF-8";

    /**
     * Attempts to cast message into MutableInputStreamMessage, if it fails it will wrap the message.
     *
     * @param message The message to conditionally cast or wrap.
     * @return Returns a MutableInputStreamMessage message
     */
    public static MutableInputStreamMessage wrap(InputStreamMessage message) {
        // A message that is already mutable is returned as is, so setters on the result change the
        // caller's own message; anything else gets a wrapper whose changes stay local to it.
        if (message instanceof MutableInputStreamMessage) {
            return (MutableInputStreamMessage) message;
        } else {
            return new InputStreamMessageWrapper(message);
        }
    }

    public static MutableInputStreamMessage fromFileRef(FileRef ref) {
        return new InputStreamMessageWrapper(new FileRefInputStreamMessage(ref));
    }

    public static MutableInputStreamMessage fromFile(File file, String contentType) {
        // The length is read once here, so if the file changes size later the message still
        // reports this value; repeatable is passed as true rather than asked of the source.
        long length = file.length();
        InputStreamSource source = new FileInputStreamSource(file);
        return fromInputStreamSource(source, true, length, contentType);
    }

    public static MutableInputStreamMessage forString(String name, String contentType, String message) {
        return fromString(message, contentType).setFilename(name);
    }

    public static MutableInputStreamMessage forString(String name, String message) {
        return fromString(message, "text/plain").setFilename(name);
    }

    /**
     * Null text yields an empty message of length zero, and the encoding is merged into the
     * content type through IoUtil.toContentType; an unknown encoding name is rethrown unchecked as
     * IoRuntimeException.
     */
    public static MutableInputStreamMessage fromString(String message, String mimeType, String encoding) {
        try {
            byte[] bytes;
            if (message == null) {
                bytes = new byte[0];
            } else {
                bytes = message.getBytes(encoding);
            }
            return new ByteArrayInputStreamMessage(bytes, IoUtil.toContentType(mimeType, encoding));
        } catch (UnsupportedEncodingException ex) {
            throw new IoRuntimeException(ex);
        }
    }

    public static MutableInputStreamMessage fromString(String message, String mimeType) {
        return fromString(message, mimeType, UTF8);
    }


    /**
     * Defaults to plain text in UTF-8.
     */
    public static MutableInputStreamMessage fromString(String message) {
        return fromString(message, MimeType.TEXT_PLAIN.getType());
    }

    public static InputStreamMessage fromClasspath(Class loader, String filename, String mimeType) {
        return new ClasspathInputStreamMessage(loader, filename, mimeType);
    }

    /**
     * The stream can be read only once, since repeatable is false, and the given length is taken
     * as stated, not checked against the stream.
     */
    public static MutableInputStreamMessage fromInputStream(InputStream stream, long length, String contentType) {
        InputStreamSource source = new InputStreamWrappedSource(stream);
        return fromInputStreamSource(source, false, length, contentType);
    }

    /**
     * Reads the whole stream into memory first so the length is exact, e.g. a 3-byte stream gives
     * length 3; the caller's stream is left open, and a read failure is rethrown as
     * IoRuntimeException.
     */
    public static MutableInputStreamMessage fromInputStream(InputStream stream, String contentType) {
        try {
            byte[] bytes = IoUtil.readBytes(stream);
            //dont close the incoming stream.
            InputStreamSource source = new InputStreamWrappedSource(new ByteArrayInputStream(bytes));
            return fromInputStreamSource(source, false, bytes.length, contentType);
        } catch (IOException ex) {
            throw new IoRuntimeException(ex);
        }
    }

    /**
     * Takes repeatability from the source itself, unlike the overload below, which lets the caller
     * set it.
     */
    public static MutableInputStreamMessage fromInputStreamSource(InputStreamSource source, long length, String contentType) {
        return new WrappingInputStreamMessage(source, source.isRepeatable(), length, contentType);
    }

    public static MutableInputStreamMessage fromInputStreamSource(InputStreamSource source, boolean repeatable, long length, String contentType) {
        return new WrappingInputStreamMessage(source, repeatable, length, contentType);
    }

    /**
     * Holds a source with a length and repeatable flag supplied by the factory; filename starts
     * empty, and only content type and filename can change afterwards.
     */
    private static class WrappingInputStreamMessage implements MutableInputStreamMessage, Wrapper {
        private InputStreamSource source;
        private boolean repeatable;
        private long length;
        private String contentType;
        private String filename = "";

        private WrappingInputStreamMessage(InputStreamSource source, boolean repeatable, long length, String contentType) {
            this.source = source;
            this.repeatable = repeatable;
            this.length = length;
            this.contentType = contentType;
        }

        @Override
        public <T> T unwrap(Class<T> type) {
            return Wrapper.Util.unwrap(source, type);
        }

        @Override
        public MutableInputStreamMessage setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        @Override
        public MutableInputStreamMessage setFilename(String filename) {
            this.filename = filename;
            return this;
        }

        @Override
        public boolean exists() {
            return source.exists();
        }

        @Override
        public boolean isRepeatable() {
            return repeatable;
        }

        @Override
        public long getLength() {
            return length;
        }

        @Override
        public String getContentType() {
            return contentType;
        }

        @Override
        public String getFilename() {
            return filename;
        }

        @Override
        public InputStream openInputStream() throws IOException {
            return source.openInputStream();
        }

        public String toString() {
            return source.toString();
        }
    }


}
