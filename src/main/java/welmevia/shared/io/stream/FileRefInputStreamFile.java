/*
 * Reads data held behind a FileRef in a FileStore, and copies it into a local temp store only when
 * a real File is needed. Size, content type and existence come from the FileInfo captured at
 * construction. close removes the temp copy and, if requested, the FileRef itself, so it must run
 * after all file and stream use. copyOrMoveTo can hand the temp copy to a destination, after which
 * close leaves it alone.
 */
package welmevia.shared.io.stream;

import welmevia.shared.io.IOExceptionWrapper;
import welmevia.shared.io.InputStreamWrapper;
import welmevia.shared.io.IoUtil;
import welmevia.shared.io.filestore.DirFileStore;
import welmevia.shared.io.filestore.FileData;
import welmevia.shared.io.filestore.FileInfo;
import welmevia.shared.io.filestore.FileRef;
import welmevia.shared.io.filestore.FileStore;
import welmevia.shared.io.filestore.FileStoreException;
import welmevia.shared.io.filestore.FileStoreUtil;
import welmevia.shared.util.AssertUtil;
import welmevia.shared.util.Wrapper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * This InputStreamFile uses FileRef and FileStore as source of the data
 */
public class FileRefInputStreamFile implements InputStreamFile, Wrapper {
    private static final Logger log = Logger.getLogger(FileRefInputStreamFile.class);
    /**
     * Must be a local-file-system store; the second constructor asserts this, and the first
     * constructor delegates to it.
     */
    private final FileStore localTempStore;
    private final FileRef fileRef;
    private final FileInfo info;
    private File tempFile; //cached file
    /**
     * True only for a copy this object created; close deletes the file only in that case.
     */
    private boolean removableTempFile = false;
    /**
     * Set by setDeleteFileRefOnCleanup, which makes close remove the FileRef itself.
     */
    private boolean removableFileRef = false;

    public FileRefInputStreamFile(FileRef fileRef) throws IOException {
        // Uses the FileRef's own store as the temp store, so that store must be local or the
        // assertion fails.
        this(fileRef.getFileStore(), fileRef);
    }

    public FileRefInputStreamFile(FileStore localTempStore, FileRef fileRef) throws IOException {
        AssertUtil.assertTrue(localTempStore.isLocalFileSystem(), "LocalTempStore is not local, FileStore: " + localTempStore);
        this.localTempStore = localTempStore;
        this.fileRef = fileRef;
        this.info = fileRef.getInfo();
    }

    /**
     * The given local file serves as an already-built cache. Metadata is read from that file
     * rather than from the FileRef, and close never deletes it.
     */
    public FileRefInputStreamFile(File localFile, FileRef fileRef) throws IOException {
        this.localTempStore = new DirFileStore(localFile.getParentFile());
        this.fileRef = fileRef;
        this.info = localTempStore.getInfo(localFile.getName());
        this.tempFile = localFile;
        this.removableTempFile = false;
    }

    @Override
    public <T> T unwrap(Class<T> type) {
        if (type.isInstance(this.fileRef)) {
            return type.cast(this.fileRef);
        }
        if (FileInfo.class.isAssignableFrom(type)) {
            return type.cast(this.info);
        }
        return null;
    }

    @Override
    public String toString() {
        return this.fileRef.toString();
    }

    public FileRefInputStreamFile setDeleteFileRefOnCleanup() {
        this.removableFileRef = true;
        return this;
    }

    private File buildTempFile() throws IOException {
        if (this.tempFile == null) {
            // A local FileRef is used in place, with no copy, and is not marked removable.
            // Otherwise the data is written to the temp store under a unique name derived from the
            // FileRef's name.
            if (fileRef.isLocalFileSystem()) {
                this.tempFile = fileRef.toFileObj();
            } else {
                FileData data = fileRef.getData();
                try {
                    this.tempFile = FileStoreUtil.createNewUnique(this.localTempStore, this.fileRef.getName(), data).toFileObj();
                    this.removableTempFile = true;
                } catch (FileStoreException ex) {
                    throw new IOExceptionWrapper(ex);
                }
            }
        }
        return this.tempFile;
    }

    @Override
    public boolean hasFile() {
        // False until getFile, getFullPath or getInputFile has built the cache, unless the
        // constructor was given a local file.
        return tempFile != null;
    }

    @Override
    public InputFile getInputFile() throws IOException {
        File file = buildTempFile();
        return new InputFile(file.getAbsolutePath());
    }

    @Override
    public File getFile() throws IOException {
        return buildTempFile();
    }

    @Override
    public String getFullPath() throws IOException {
        return getFile().getAbsolutePath();
    }

    @Override
    public void copyOrMoveTo(OutputStreamFile destStreamFile) throws IOException {
        // Only a temp copy owned by this object is handed over. A FileRef's own local file, or a
        // file the caller passed in, is copied by stream instead, so the source is left where it
        // is.
        if (this.tempFile != null && this.removableTempFile) {
            File dest = destStreamFile.fromFile(getContentType(), this.tempFile);
            // A null result leaves the temp copy in place and still removable.
            if (dest != null) {
                this.tempFile = dest; //the file now lives at the new location
                this.removableTempFile = false; //the file was moved, so close must not delete it
            }
        } else {
            IoUtil.copy(this.openInputStream(), destStreamFile.openOutputStream(getContentType()));
        }
    }

    @Override
    public void close() {
        if (this.removableTempFile && this.tempFile != null) {
            this.tempFile.delete();
        }
        // The FileRef is removed whether or not a temp copy existed. A failure is logged as a
        // warning without its exception and is not rethrown.
        if (this.removableFileRef) {
            try {
                this.fileRef.removeIfExists();
            } catch (Exception ex) {
                log.warn("Error removing temporary FileRef:" + this.fileRef);
            }
        }
    }

    @Override
    public long getLength() {
        // Taken from the metadata captured at construction, so it does not reflect later changes
        // to the data.
        return this.info.getSize().toLong();
    }

    @Override
    public String getContentType() {
        return this.info.getContentType();
    }

    @Override
    public String getFilename() {
        return this.fileRef.getReference();
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public boolean exists() {
        return this.info.exists();
    }

    @Override
    public InputStream openInputStream() throws IOException {
        // The cached copy is read when present. Otherwise data streams straight from the FileRef
        // without creating a temp file, and a FileRef that does not exist reads as an empty
        // stream.
        if (tempFile != null) {
            return new BufferedInputStream(new FileInputStream(tempFile));
        } else {
            if (this.info.exists()) {
                return InputStreamWrapper.newInstanceAndCloseSource(this.fileRef.getData());
            } else {
                return new ByteArrayInputStream(new byte[0]);
            }
        }
    }
}
