/*
 * Static factories that choose the InputStreamFile implementation by source. A path or File gives
 * a FileInputStreamFile, and a FileRef gives a FileRefInputStreamFile. A classpath resource,
 * stream or string is first turned into an InputStreamMessage and then given to
 * StreamInputStreamFile. Overloads without a content type look one up from the file name, or use
 * plain text for strings.
 */
package welmevia.shared.io.stream;

import welmevia.shared.io.InputStreamMessage;
import welmevia.shared.io.InputStreamMessages;
import welmevia.shared.io.MimeType;
import welmevia.shared.io.filestore.FileRef;
import welmevia.shared.io.filestore.FileStore;
import welmevia.shared.util.AssertUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

public abstract class InputStreamFiles {
    @NotNull
    public static InputStreamFileWrapper wrap(InputStreamFile file) {
        return new InputStreamFileWrapper(file);
    }

    @NotNull
    public static InputStreamFile fromClasspath(Class loader, final String filename, final MimeType mimeType) throws IOException {
        // Required because the next line reads its type string.
        AssertUtil.assertNotNull(mimeType, "MimeType not null");
        InputStreamMessage message = InputStreamMessages.fromClasspath(loader, filename, mimeType.getType());
        return new StreamInputStreamFile(message);
    }

    @NotNull
    public static InputStreamFile fromClasspath(Class loader, final String filename, final String contextType) throws IOException {
        InputStreamMessage message = InputStreamMessages.fromClasspath(loader, filename, contextType);
        return new StreamInputStreamFile(message);
    }

    @NotNull
    public static InputStreamFile fromClasspath(Class loader, final String filename) throws IOException {
        // The MIME type is looked up from the resource name.
        return fromClasspath(loader, filename, MimeType.fromString(filename));
    }

    @NotNull
    public static InputStreamFile fromFileRef(FileRef fileRef) throws IOException {
        // The FileRef's own store doubles as the temp store, so that store must be local.
        return new FileRefInputStreamFile(fileRef);
    }

    @NotNull
    public static InputStreamFile fromFileRefLocal(FileRef fileRef) throws IOException {
        // Builds exactly the same object as fromFileRef(FileRef).
        return new FileRefInputStreamFile(fileRef);
    }

    @NotNull
    public static InputStreamFile fromFileRef(FileStore localFileStore, FileRef fileRef) throws IOException {
        // Any local copy of the data goes to localFileStore, which must be local.
        return new FileRefInputStreamFile(localFileStore, fileRef);
    }

    @NotNull
    public static InputStreamFile fromFile(String filename) {
        return new FileInputStreamFile(filename);
    }

    @NotNull
    public static InputStreamFile fromFile(String filename, String contentType) {
        return new FileInputStreamFile(filename, contentType);
    }

    @NotNull
    public static InputStreamFile fromFile(File file) {
        return new FileInputStreamFile(file);
    }

    @NotNull
    public static InputStreamFile fromStream(FileStore tempStore, InputStreamMessage message) throws IOException {
        return new StreamInputStreamFile(message, tempStore);
    }

    @NotNull
    public static InputStreamFile fromStream(InputStreamMessage message) throws IOException {
        return new StreamInputStreamFile(message);
    }

    @NotNull
    public static InputStreamFile fromStream(InputStream stream, long length, String contextType) throws IOException {
        // The length and content type are passed through unchanged to describe the stream.
        return fromStream(InputStreamMessages.fromInputStream(stream, length, contextType));
    }

    @NotNull
    public static InputStreamFile fromString(String message) throws IOException {
        return fromString(message, MimeType.TEXT_PLAIN);
    }

    @NotNull
    public static InputStreamFile fromString(String message, MimeType type) throws IOException {
        return fromStream(InputStreamMessages.fromString(message, type.getType()));
    }

    @NotNull
    public static InputStreamFile empty() throws IOException {
        // Empty text/plain content.
        return fromStream(InputStreamMessages.fromString("", MimeType.TEXT_PLAIN.getType()));
    }
}
