/*
 * Turns an InputStreamMessage into an InputStreamFile that can be read repeatedly. Repeatable
 * messages are kept and copied to a local file only when getFile asks for one; non-repeatable
 * messages are copied at once in the constructor and the message reference is dropped. Length,
 * type, name and existence are captured at construction, since the message may be gone later.
 * localFileRemovable records whether this object still owns the local copy: copyOrMoveTo may move
 * it to a destination and clear the flag, and close deletes the file only while it is owned.
 */
package welmevia.shared.io.stream;

import welmevia.shared.io.InputStreamMessage;
import welmevia.shared.io.IoUtil;
import welmevia.shared.io.ResetableFileInputStream;
import welmevia.shared.io.filestore.DirFileStore;
import welmevia.shared.io.filestore.FileRef;
import welmevia.shared.io.filestore.FileStore;
import welmevia.shared.io.filestore.FileStoreException;
import welmevia.shared.io.filestore.FileStoreUtil;
import welmevia.shared.util.AssertUtil;
import welmevia.shared.util.Wrapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StreamInputStreamFile implements InputStreamFile {

    private final InputStreamMessage message;

    private final FileStore store;
    private final FileNamingStrategy strategy;
    private final String fileName;
    private final long length;
    private final String contentType;
    private final boolean exists;

    /**
     * Volatile so the double-checked creation in getFile publishes the fully set File to other
     * threads.
     */
    private volatile File localFile;

    /**
     * True while localFile is this object's own copy; set false once a destination has taken the
     * file over by moving it.
     */
    private volatile boolean localFileRemovable;

    private final String debugLabel;

    public StreamInputStreamFile(InputStreamMessage message) throws IOException {
        this(message, message.getFilename(), DirFileStore.getTempFileStore(), FileNamingStrategy.UUID);
    }

    public StreamInputStreamFile(InputStreamMessage message, File baseDir) throws IOException {
        this(message, message.getFilename(), new DirFileStore(baseDir), FileNamingStrategy.UUID);
    }

    public StreamInputStreamFile(InputStreamMessage message, FileStore store) throws IOException {
        this(message, message.getFilename(), store, FileNamingStrategy.UUID);
    }

    public StreamInputStreamFile(InputStreamMessage message, File baseDir, FileNamingStrategy strategy) throws IOException {
        this(message, message.getFilename(), new DirFileStore(baseDir), strategy);
    }

    /**
     * Metadata is read here because a non-repeatable message is discarded at the end of this
     * constructor.
     */
    public StreamInputStreamFile(InputStreamMessage message, String fileName, FileStore store, FileNamingStrategy strategy) throws IOException {

        AssertUtil.assertTrue(store.isLocalFileSystem(), "Must be local file system");

        this.debugLabel = message.toString();
        this.fileName = fileName;
        this.store = store;
        this.strategy = strategy;
        this.length = message.getLength();
        this.contentType = message.getContentType();
        this.exists = message.exists();
        this.localFileRemovable = true;

        if(message.isRepeatable()) {
            this.message = message;
        } else {
            this.localFile = copyToFile(message, store, strategy);
            this.message = null; // localFile now has the data -> unnecessary to keep reference to message
        }
    }

    /**
     * The strategy picks the name, the message is written to a new file under it, and the File for
     * that name is returned, which works because the store is local. A FileStoreException becomes
     * an IllegalStateException that names the store reference.
     */
    public static File copyToFile(InputStreamMessage message, FileStore store, FileNamingStrategy strategy) throws IOException {
        String filename = strategy.generateName(store, message.getFilename(), message.getContentType());

        try {
            new FileRef(store, filename).createNewFrom(message);
        } catch (FileStoreException ex) {
            throw new IllegalStateException(String.format("Cannot create file \"%s\"; %s(%s)", store.getReference(filename), ex.getClass().getSimpleName(), ex.getMessage()), ex);
        }

        return store.toFileObj(filename);
    }

    @Nullable
    @Override
    public <T> T unwrap(@NotNull Class<T> type) {
        // Once a non-repeatable message was copied, message is null, so asking for
        // InputStreamMessage gives null and the instanceof test fails for other types too.
        if(InputStreamMessage.class.equals(type)) {
            return type.cast(message);
        } else if(message instanceof Wrapper) {
            return ((Wrapper)message).unwrap(type);
        } else {
            return null;
        }
    }

    @Override
    public boolean hasFile() {
        // For a repeatable message this stays false until getFile first runs.
        return (localFile != null);
    }

    @Override
    public InputFile getInputFile() throws IOException {
        return new InputFile(getFile());
    }

    @Override
    public File getFile() throws IOException {
        // The first check skips the lock once the file exists; the second stops two racing threads
        // from both copying. message is non-null here, since localFile is null only for repeatable
        // messages.
        if(localFile == null) {
            synchronized(this) {
                if(localFile == null) {
                    localFile = copyToFile(message, store, strategy);
                }
            }
        }

        return localFile;
    }

    @Override
    public String getFullPath() throws IOException {
        // Forcing getting an actual file object
        return getFile().getAbsolutePath();
    }

    @Override
    public void copyOrMoveTo(OutputStreamFile dest) throws IOException {
        // Already has a localFile -> either move it to another dir, or copy it
        if(localFile != null && localFileRemovable) {
            // Check if dest.fromFile moves file
            File newFile = dest.fromFile(contentType, localFile);

            if(newFile != null) {
                // Moved to a new object
                localFile = newFile;
                localFileRemovable = false;
            }
        } else if(localFile != null) {
            // File already exists locally, but should not move out -> copy
            IoUtil.copy(localFile, dest.openOutputStream(contentType));
        } else {
            // File not yet copied to local directory -> copy from message by opening streams
            IoUtil.copy(message.openInputStream(), dest.openOutputStream(contentType));
        }
    }

    @Override
    public void close() {
        // Nothing is deleted after a move, because the file then belongs to the destination.
        if(localFile != null && localFileRemovable) {
            localFile.delete();
        }
    }

    @Override
    public boolean isRepeatable() {
        return true; // Always repeatable, non-repeatable messages are copied to a local file
    }

    @Override
    public InputStream openInputStream() throws IOException {
        // Prefers the local copy once it exists, so a repeatable message is not reread after
        // getFile has run.
        if(localFile != null)
            return new ResetableFileInputStream(localFile);
        else
            return message.openInputStream();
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
        return fileName;
    }

    @Override
    public boolean exists() {
        return exists;
    }

    @Override
    public String toString() {
        return debugLabel;
    }

    public interface FileNamingStrategy {

        String generateName(FileStore store, String suggestedName, String contentType);

        FileNamingStrategy UUID = new FileNamingStrategy() {

            @Override
            public String generateName(FileStore store, String suggestedName, String contentType) {
                return FileStoreUtil.createFilenameUniqueWithContentType(suggestedName, contentType);
            }
        };
    }
}
