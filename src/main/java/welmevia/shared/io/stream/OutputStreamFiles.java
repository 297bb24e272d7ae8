/*
 * Builds output targets that either write into a local file store or forward bytes into an
 * OutputStreamMessage. A writer delivers content in one of three ways: toFile gives an OutputFile
 * whose close listener finishes the transfer, fromFile hands over a finished file, and
 * openOutputStream writes directly. FileStoreOutputStreamFile picks a unique FileRef on its first
 * write and reuses it, so toInputStreamFile can read back what was written. fromFile returns the
 * new File when it moved the source and null when it only copied, and
 * StreamInputStreamFile.copyOrMoveTo uses that to decide who owns the file afterwards.
 */
package welmevia.shared.io.stream;

import welmevia.shared.io.IOExceptionWrapper;
import welmevia.shared.io.InputStreamWrapper;
import welmevia.shared.io.IoUtil;
import welmevia.shared.io.OutputStreamMessage;
import welmevia.shared.io.filestore.DirFileStore;
import welmevia.shared.io.filestore.FileRef;
import welmevia.shared.io.filestore.FileStore;
import welmevia.shared.io.filestore.FileStoreException;
import welmevia.shared.io.filestore.FileStoreUtil;
import welmevia.shared.util.AssertUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class OutputStreamFiles {

    /**
     * Uses the ref's own store as the staging store, so the constructor's assertion fails unless
     * that store is on the local filesystem.
     */
    public static OutputInputStreamFile fromFileRefLocal(FileRef ref) {
        return new FileStoreOutputStreamFile(ref);
    }

    public static OutputInputStreamFile fromFile(File file) {
        return new FileStoreOutputStreamFile(new FileRef(file));
    }

    /**
     * Suits refs in a non-local store: the temp file store stages data locally and toFile uploads
     * it when the OutputFile closes.
     */
    public static OutputInputStreamFile fromFileRef(FileRef ref) {
        return new FileStoreOutputStreamFile(DirFileStore.getTempFileStore(), ref);
    }

    public static OutputInputStreamFile fromFileRef(FileStore tempLocalStore, FileRef ref) {
        return new FileStoreOutputStreamFile(tempLocalStore, ref);
    }

    public static OutputInputStreamFile fromFileStoreTemp(FileStore tempLocalStore) {
        return new FileStoreOutputStreamFile(tempLocalStore);
    }

    public static OutputStreamFile fromMessage(FileStore tempStore, OutputStreamMessage message) {
        return new MessageOutputStreamFile(tempStore, message);
    }

    public static OutputStreamFile fromMessage(OutputStreamMessage message) {
        return fromMessage(DirFileStore.getTempFileStore(), message);
    }

    /**
     * The InputStreamFile is registered as a close listener on the wrapper, so its cleanup is tied
     * to closing the returned stream rather than left to the caller.
     */
    public static InputStream fromInputOutputWithClose(OutputInputStreamFile output) throws IOException {

        InputStreamFile inputFile = output.toInputStreamFile();
        InputStreamWrapper inputStreamWrapper = new InputStreamWrapper(inputFile.openInputStream())
                .withClosePostListener(inputFile);

        return inputStreamWrapper;
    }

    public static class MessageOutputStreamFile implements OutputStreamFile {

        private final FileStore tempStore;
        private final OutputStreamMessage message;

        public MessageOutputStreamFile(FileStore tempStore, OutputStreamMessage message) {
            this.tempStore = tempStore;
            this.message = message;
        }

        @Override
        public OutputFile toFile(final String contentType) throws IOException {
            // The caller writes into a temporary file in tempStore; the message only receives the
            // data once that OutputFile is closed.
            FileRef fileRef = FileStoreUtil.createNewUnique(tempStore, null, contentType);

            File localFile = fileRef.toFileObj();

            return new OutputFile(localFile, new OutputFile.CloseListener() {
                @Override
                public void onOutputFileClose(OutputFile file) throws IOException {

                    // Runs on close, so the copied data is complete; the temp file is deleted
                    // afterwards and the delete result is ignored.
                    IoUtil.copy(file.getFileObj(), contentType, message);
                    file.getFileObj().delete();
                }
            });
        }

        @Override
        public File fromFile(String contentType, File file) throws IOException {
            IoUtil.copy(file, contentType, message);

            // Null tells the caller the source was copied, not moved, so the caller still owns and
            // must clean up its file.
            return null;
        }

        @Override
        public OutputStream openOutputStream(String contentType) throws IOException {
            // The content type is set on the message before the stream is opened, so the message
            // carries the type of what is written.
            message.setContentType(contentType);

            return message.openOutputStream();
        }
    }

    public static class FileStoreOutputStreamFile implements OutputInputStreamFile {

        private final FileStore localFileStore;

        /**
         * Null until the first write needs a target; it is then assigned once and reused, so later
         * toFile, fromFile and openOutputStream calls hit the same ref.
         */
        private FileRef fileRef;

        public FileStoreOutputStreamFile(FileRef fileRef) {
            this(fileRef.getFileStore(), fileRef);
        }

        public FileStoreOutputStreamFile(FileStore localFileStore) {
            this(localFileStore, null);
        }

        public FileStoreOutputStreamFile(FileStore localFileStore, FileRef fileRef) {
            // Staging and moving go through java.io.File objects from this store, which needs it
            // to be on the local filesystem.
            AssertUtil.assertTrue(localFileStore.isLocalFileSystem(), localFileStore + " is not local filesystem");
            this.localFileStore = localFileStore;
            this.fileRef = fileRef;
        }

        @Override
        public String toString() {
            if(fileRef != null)
                return "OutputStreamFile(" + fileRef.toString() + ")";
            else
                return "OutputStreamFile(" + localFileStore.toString() + ")";
        }

        @Override
        public OutputFile toFile(final String contentType) throws IOException {
            if(fileRef == null)
                fileRef = FileStoreUtil.createNewUnique(localFileStore, null, contentType);

            // A local ref is written in place with no close work; otherwise data is staged in
            // localFileStore and copied to the remote ref on close.
            if(fileRef.isLocalFileSystem()) {
                return new OutputFile(fileRef.toFileObj(), OutputFile.CloseListener.NULL);
            } else {
                File tempFile = FileStoreUtil.createNewUnique(localFileStore, null, contentType).toFileObj();

                return new OutputFile(tempFile, new OutputFile.CloseListener() {
                    @Override
                    public void onOutputFileClose(OutputFile file) throws IOException {
                        // Reads the fileRef field when the OutputFile closes, after the staged
                        // file has been fully written.
                        FileStoreUtil.copyTo(file.getFileObj(), fileRef, contentType);
                        file.getFileObj().delete();
                    }
                });
            }
        }

        @Override
        public File fromFile(String contentType, File file) throws IOException {
            // File copied either in any other filestore OR locally
            if(fileRef != null && !fileRef.isLocalFileSystem()) {
                FileStoreUtil.copyTo(file, fileRef, contentType);
                return null;
            } else {
                // Local file system, just move
                if(fileRef == null)
                    fileRef = FileStoreUtil.createNewUnique(localFileStore, null, contentType);

                File dest = fileRef.toFileObj();

                IoUtil.moveForce(file, dest);

                return dest;
            }
        }

        @Override
        public OutputStream openOutputStream(String contentType) throws IOException {
            if(fileRef == null)
                fileRef = FileStoreUtil.createNewUnique(localFileStore, null, contentType);

            try {
                return fileRef.createNew(contentType);
            } catch (FileStoreException ex) {
                // Wraps FileStoreException so the failure fits the IOException signature.
                throw new IOExceptionWrapper(ex);
            }
        }

        @Override
        public InputStreamFile toInputStreamFile() throws IOException {
            // No ref means nothing has been written yet, so there is nothing to read back.
            if(fileRef == null) {
                return InputStreamFile.NULL;
            } else {
                return InputStreamFiles.fromFileRef(localFileStore, fileRef);
            }
        }
    }
}
