package welmevia.shared.io.filestore;

import welmevia.shared.collection.Page;
import welmevia.shared.collection.Pages;
import welmevia.shared.io.InputStreamMessage;
import welmevia.shared.io.SizeInBytes;
import welmevia.shared.util.SString;
import welmevia.shared.util.StringUtil;
import welmevia.shared.util.TimeDelta;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A file/object store allows storing and retrieving of files and maintaining a structure - using a file system
 * metaphor for specifying the full path and file name.  The path and file should use '/' as the path delimiter
 * and any characters except control characters are allowed except '/'.<br>
 * This interfaces allow transparent access of a complex, possible distributed, file store (e.g. objects in S3 with
 * distributed access) as a physical file system.
 */
public abstract class FileStore extends FileNode implements Serializable {

    /**
     * Marks this node as a store; listStores() and printFull() use this flag to decide when to
     * cast a node to FileStore.
     */
    @Override
    public boolean isFileStore() {
        return true;
    }

    /**
     * A store is never a file reference, so listFiles() never picks it up.
     */
    @Override
    public boolean isFileRef() {
        return false;
    }

    /**
     * Create a new store based off this one.  For file systems this is usually done relative to this store, e.g.
     * for C:/temp/fubar it would be the store C:/temp/fubar/$path.  For S3 this will be relative to the bucket and
     * proceeds at the top level.
     *
     * @param path The path of the new store.
     * @return The new store.
     */
    public abstract FileStore newStore(String path);

    /**
     * Get the physical path to this file store.  If this file store is rooted this should be null or empty.
     */
    @Override
    public abstract String getPath();

    @Override
    public String getName() {
        // Taken from getReference() rather than getPath(), because the path is null or empty for a
        // rooted store and the reference is always available.
        return SString.wrap(getReference()).tail("/", -1, true).toString();
    }

    /**
     * @return true if this file store can be transferred to other servers which do not have the same underlying store.
     */
    public abstract boolean isTransferable();

    /**
     * @return true if this is a file system on the local server.
     */
    public abstract boolean isLocalFileSystem();

    /**
     * Converts to a file if it is a local file system.
     *
     * @return The file object or null if it is not a local file system.
     */
    public File toFile() {
        // Only stores that sit on the local file system return a File; every other store keeps
        // this null.
        return null;
    }

    /**
     * Convert a file path to a physical file.
     *
     * @param file The file path below this directory
     * @return The file.
     */
    public abstract File toFileObj(String file);

    /**
     * The reference as it is used to get a file store.  This is the physical URI - and not relative to this store.
     *
     * @return The physical path.
     */
    @Override
    public abstract String getReference();

    /**
     * The reference for a transferable file.  This is the physical URI - and not relative to this store - unless it
     * is located on this server.
     *
     * @return The physical path.
     */
    public abstract String getReferenceTransferable();

    /**
     * The physical reference of a file below this store.
     *
     * @param file The name of the file below this store.
     * @return The physical path.
     */
    public final String getReference(final String file) {
        // The file name is appended to the full physical reference of this store, not to its path.
        return StringUtil.combine(getReference(), "/", file);
    }

    /**
     * The reference for a transferable file.  This is the physical URI - and not relative to this store - unless it
     * is located on this server.
     *
     * @param file The name of the file below this store (may not be relative).
     * @return The physical path.
     */
    public final String getReferenceTransferable(final String file) {
        return StringUtil.combine(getReferenceTransferable(), "/", file);
    }

    /**
     * The reference relative to this store has it is used to get a file store and is entirely composed by this
     * store and the name which may be relative to this reference.
     *
     * @param file The file below this store.
     * @return The physical path.
     */
    public final String getReferenceNaked(final String file) {
        return StringUtil.combine(getReferenceNaked(), "/", file);
    }

    /**
     * The reference to this store relative as it is used to get a file store and is entirely composed by this store's
     * reference.  Unless the store overrides this the physical reference is returned - which may be relative.
     *
     * @return The physical path.
     */
    public String getReferenceNaked() {
        // Without an override, the naked reference is the same as the physical reference.
        return getReference();
    }

    /**
     * @return true if either temporary or permanent URLs are available.
     */
    public boolean isUrlAvailable() {
        return false;
    }

    /**
     * @return true if permanent or temporary download URLs are available.
     */
    public boolean isUrlAvailableForDownload() {
        return false;
    }

    /**
     * Time-limited url available for accessing the file (read - and in some cases - write, depending on the underlying
     * store).  May also be null if the underlying store does not support permanent urls - or if the file does not
     * exist.
     *
     * @param file        The file in the current directory
     * @param expireDelta How long the URL is valid.
     * @param displayName The textual name of the file e.g. when doing a download popup of the browser.
     * @return The resource locator - or null if this does not currently have/support urls.
     */
    public String generateUrlTemporary(String file, TimeDelta expireDelta, String displayName) throws IOException {
        return null;
    }

    /**
     * Generate a download URL with an optional automatic renaming of the file.
     *
     * @param file The file in the current directory or null to get all files.
     * @param downloadName The download name (or null to use the file name).
     */
    public String generateUrlTemporaryForDownload(String file, TimeDelta expireDelta, String downloadName) throws IOException {
        return null;
    }

    /**
     * Enable a url for a file below this store.  This may not be allowed or may incur costs - so it is controlled
     * by the caller.
     *
     * @param file     The file below this store.  Not all stores support direct urls of a folder.
     * @return The url to the file.
     */
    public String enableUrlPermanent(String file, boolean secure) throws IOException {
        return null;
    }

    /**
     * Disable a url for a file below this store.  This may not be allowed or may incur costs - so it is controlled
     * by the caller.  Not all stores support direct urls.
     *
     * @param file     The file below this store.
     */
    public void disableUrlPermanent(String file) throws IOException {
    }

    /**
     * Retrieves the root of this file store (usually without I/O) - or this store if it has no path.
     *
     * @return The root of the current file store.
     */
    public FileStore getRoot() {
        // Only a null path counts as rooted here. An empty path still goes through newStore("").
        if (getPath() == null) {
            return this;
        }

        // Relies on newStore() resolving an empty path to the root of the same underlying store.
        return newStore("");
    }

    /**
     * Retrieves the parent directory (usually without I/O) - or null if this directory is a root of the file store.
     */
    public FileStore getParent() {
        // Keeps the path up to its last '/', so "a/b/c" gives parent "a/b". A single segment such
        // as "a" leaves an empty head, which becomes null, so there is no parent.
        String path = SString.wrap(getPath()).head("/", -1, false).toStringIfEmptyNull();
        if (path == null) {
            return null;
        }

        return newStore(path);
    }


    /**
     * Exposes the inner file store.  For stores like a MirroredFileStore it returns the original store.
     * May be null if there is no inner store.
     */
    public abstract FileStore getInnerFileStore();

    /**
     * Unwrap decorator FileStore's like MirroredFileStore until it matches the requested class.
     *
     * @param type The filestore class to which the unwrapping should stop.
     * @return The matching type or null
     */
    public <T extends FileStore> T castTo(Class<T> type) {
        // This store is tested before its inner store, so the outermost wrapper that matches the
        // type wins.
        if (type.isInstance(this)) {
            return type.cast(this);
        }

        FileStore inner = getInnerFileStore();
        if (inner != null) {
            // Walks down the chain of decorators. The result is null once a store with no inner
            // store fails to match.
            return inner.castTo(type);
        }

        return null;
    }

    /**
     * Get the base filestore - i.e. non-wrapped like mirror filestore.
     *
     * @return The base file store.
     */
    @NotNull
    public FileStore getBaseStore() {
        // Recurses until a store has no inner store. The result is never null because the last
        // store in the chain returns itself.
        FileStore inner = getInnerFileStore();
        return (inner == null ? this : inner.getBaseStore());
    }

    /**
     * See if two file stores point to the same root.  Usually this is just a visual check of the
     * store reference root (if it contains a common base).
     * @param store The other file store.
     * @return true if they share the same root.
     */
    public boolean isSameRoot(FileStore store) {
        // A null store never shares a root.
        if (store == null) {
            return false;
        }

        // Only the leading part of each reference, up to the first '/', is compared. "s3:bucket/a"
        // and "s3:bucket/b" therefore count as the same root.
        SString thisRoot = SString.wrap(getReference()).head("/", 1, true);
        SString otherRoot = SString.wrap(store.getReference()).head("/", 1, true);
        return thisRoot.equals(otherRoot);
    }

    /**
     * Retrieves the free space in the directory.
     *
     * @return The available size - or SizeInBytes#NULL if unknown.
     */
    public abstract SizeInBytes getFree() throws IOException;

    /**
     * Standard implementation to determine if a file exists. Override for more efficient way (if the file data is not
     * needed - or it should just be checked against all files in a directory)
     *
     * @param file         The name of the file relative to this store.
     * @param expectedSize The expected file size. May be null to skip check. If the expectedSize is skipped it should
     *                     not be used if it is possible to replicate the file name given to this file store.
     * @return true if the file exists - and the expected size (if it was given).
     */
    public boolean exists(@NotNull final String file, @Nullable final SizeInBytes expectedSize) throws IOException {
        // Uses the full getInfo() lookup even when no size is given. Subclasses can override this
        // for a cheaper check.
        FileInfo info = getInfo(file);
        if (!info.exists()) {
            return false;
        }

        // Sizes are compared with equals(), so a null expectedSize skips the check but any other
        // mismatch reports the file as absent.
        if ((expectedSize != null) && !info.getSize().equals(expectedSize)) {
            return false;
        }

        return true;
    }

    /**
     * Determines if a file exists.
     *
     * @param file The name of the file relative to this store.
     * @return true if the file exists
     */
    public abstract boolean exists(String file) throws IOException;

    /**
     * @return true if the store is a subset.
     */
    public boolean isSubStore(FileStore store) {
        // This is a prefix test on the two references that must end at a '/' boundary. A store
        // also counts as a sub store of itself.
        String ref = getReference();
        String other = store.getReference();
        return other.equals(ref) || other.startsWith(ref.endsWith("/") ? ref : ref + "/");
    }

    /**
     * Update the name of a file located in the current directory.
     *
     * @param oldFile The current file name.
     * @param newFile The new file name.
     * @throws FileStoreFileNotFoundException If the old file was not found
     * @throws FileStoreFileAlreadyExistException If the new file already exists
     * @throws FileStoreNotAllowedException If the operation is not allowed.
     */
    public abstract void rename(String oldFile, String newFile)
        throws IOException, FileStoreFileNotFoundException, FileStoreFileAlreadyExistException, FileStoreNotAllowedException;

    /**
     * Remove the file if it exists.
     *
     * @param file The name of the file located in the current directory.
     * @throws FileStoreNotAllowedException If the operation is not allowed.
     */
    public abstract void remove(String file) throws IOException, FileStoreNotAllowedException;

    /**
     * Remove this file store and all sub-files/stores.  This method uses #{FileStore.list} to
     * recursively delete all files left-over in the sub store directories (that exist).
     * Removals that are not allowed are skipped.
     */
    public void removeAll() throws IOException {
        // Children go first (sub stores, then files) so the directory is empty by the time this
        // store removes itself. FileStoreNotAllowedException is swallowed at every level, but any
        // other IOException stops the whole removal part-way.
        for (FileStore store : listStores()) {
            store.removeAll();
        }

        for (FileRef file : listFiles()) {
            try {
                file.remove();
            } catch (FileStoreNotAllowedException ignore) {}
        }

        try {
            remove();
        } catch (FileStoreNotAllowedException ignore) {}
    }

    /**
     * Copy a file (the other store could be ourself) - typically from another server.  If the target file exists it
     * is not updated.
     *
     * @param store The store pointing to the to be copied file to this file store.  The URI to access is sourceFilename
     * @param sourceFilename The filename of the source file.
     * @param targetFilename The filename of the target file.
     * @param size The size (if known - or Null.SIZE)
     */
    public abstract void copyFrom(
        FileStore store, String sourceFilename, String targetFilename, SizeInBytes size)
        throws IOException, FileStoreFileNotFoundException, FileStoreFileAlreadyExistException, FileStoreNotAllowedException;

    /**
     * Move a file (the other store could be ourself) - typically from another server.  If the target file exists it
     * is not updated.
     *
     * @param store The store pointing to the to be moved file to this file store.  The URI to access is sourceFilename
     * @param sourceFilename The filename of the source file.
     * @param targetFilename The filename of the target file.
     * @param size The size (if known - or Null.SIZE)
     * @throws FileStoreFileNotFoundException If the source store did not provide access to name.
     */
    public abstract void moveFrom(
        FileStore store, String sourceFilename, String targetFilename, SizeInBytes size)
        throws IOException, FileStoreFileNotFoundException, FileStoreFileAlreadyExistException, FileStoreNotAllowedException;

    /**
     * Create a new file output stream - i.e. the file must not currently exist.  Access to the file is required
     * in the form of an outputStream.
     *
     * @param store_file The file is usually below the node/file store and might differ from the file below this store.
     * @return The stream to which the data is written.
     */
    public abstract OutputStream createNew(String filename, String store_file)
        throws IOException, FileStoreFileAlreadyExistException, FileStoreNotAllowedException;

    /**
     * Create a new file - i.e. the file must not currently exist.  Access to the file is required in the form of a
     * FileSharedStream - which is definite (i.e. requires a size and can be accessed multiple time from slow sources
     * like S3).
     *
     * @param message The InputStreamMessage (with size and date information)
     * @return The size of the input stream as stored.
     */
    public SizeInBytes createNew(InputStreamMessage message)
        throws IOException, FileStoreFileAlreadyExistException, FileStoreNotAllowedException {

        // The target name comes from the message itself.
        return createNew(message.getFilename(), message);
    }

    /**
     * Create a new file - i.e. the file must not currently exist.  Access to the file is required in the form of a
     * FileSharedStream - which is definite (i.e. requires a size and can be accessed multiple time from slow sources
     * like S3).
     *
     * @param name The name of the file relative to this FileStore.
     * @param message The InputStreamMessage (with size and date information)
     * @return The size of the input stream as stored.
     */
    public abstract SizeInBytes createNew(String name, InputStreamMessage message)
        throws IOException, FileStoreFileAlreadyExistException, FileStoreNotAllowedException;

    /**
     * Load or set the binary data of the given file name with the given name.
     * The message provides the definite size and optional last modified date of the file.
     *
     * @param name The name of the file relative to this FileStore.
     * @param message The optional message with the input stream.
     * @return The size of the inputstream.
     */
    public abstract SizeInBytes save(String name, InputStreamMessage message)
        throws IOException, FileStoreNotAllowedException;

    /**
     * Access a file relative to this file store.
     * @param file The name of the file below the current file store.
     * @return The associated file.
     */
    public FileRef getFile(String file) {
        // See if this is a file store name.
        String head = SString.wrap(file).head("/", -1, false).toStringIfEmptyNull();
        // Splits "a/b/c.txt" into the store "a/b", reached through getStore(), and the file
        // "c.txt". Without a '/', the file stays in this store.
        String filePart = SString.wrap(file).tail("/", -1, true).toStringIfEmptyNull();
        FileStore store = this;
        if (head != null) {
            store = getStore(head);
        }
        return new FileRef(store, filePart);
    }

    /**
     * Access a sub-directory.
     * @param name The name of the directory below the current file store.
     * @return The associated file store.
     */
    @NotNull
    public abstract FileStore getStore(final String name);

    /**
     * Can access either a file or a folder.  This is an optional method.
     *
     * @param file A filename (e.g. myFamous.png) OR a single or set of paths (recursive) and optional wildcards.  For
     * example, k[ei]pgen?ral/*.js may be transformed to "k*gen.js" with a folder of keipgeneral in a directory.
     * @return A named file or set of files or null if it does not exist.
     */
    public abstract FileNode getNode(String file) throws IOException;

    /**
     * Access to the info associated with a single file.
     *
     * @param file The file relative to this file store.
     * @return The file info.
     */
    public abstract FileInfo getInfo(String file) throws IOException;

    /**
     * If the file size is larger than the maximum size computed it may create an absent data object (with the given
     * fields of the current file information).
     *
     * @param file    The name of the file (no directories).
     * @param maxSize The maximum file content size to load in bytes.
     * @return The file data or an absent object.
     */
    public FileData getDataPartial(String file, SizeInBytes maxSize) throws IOException {
        // This default ignores maxSize and always loads the full data. Only subclasses can return
        // an absent object.
        return getData(file);
    }

    /**
     * Access to the data of a file.
     *
     * @param file The file relative to this file store (should not contain paths).
     * @return The file data.
     * @throws FileStoreFileNotFoundException If the file was not found at this location.
     */
    public abstract FileData getData(String file) throws IOException;

    /**
     * List all files in the current directory.
     *
     * @param prefixOrPath An optional prefix for all files or paths (however paths should have a trailing "/" if a
     *                     single file must be accessed)
     * @return A list of files or null if the directory does not exist.
     */
    public Collection<String> list(final String prefixOrPath) throws IOException {
        // Stores that do not override this cannot list by prefix.
        throw new UnsupportedOperationException();
    }

    /**
     * List all files in the current directory with additional information.
     *
     * @return A list of files or null if the directory does not exist.
     */
    public Page<FileNode> listPaged() throws IOException {
        // The whole of list() is returned as a single page.
        return Pages.forList(list());
    }

    /**
     * Access a list of files of the directory with an offset or not.
     *
     * @param offset The offset file - typically not relative to this store.
     * @return A list of files or null if the directory does not exist. The offset may be valid because it may be relative
     * to a level of the sub-directory below this current store - which may contain different number or files
     * (depending on the implementation).  The offset may only be used with the same directory and may be invalid
     * because of file or sub-directory changes or for a different user.
     */
    public ListWithOffset<FileNode> listOffset(@Nullable String offset) throws IOException {
        // Offsets are not supported here: the offset argument is ignored and no continuation
        // offset is returned.
        return new ListWithOffset<>(list(), null);
    }

    /**
     * List all files and stores in the current directory.
     *
     * @return A list of files or null if the directory does not exist.
     */
    public abstract List<FileNode> list() throws IOException;

    /**
     * A list of all files in the current directory that are file refs.
     *
     * @return A list of files.
     */
    public List<FileRef> listFiles() throws IOException {
        // Files are selected by the isFileRef() flag, not by instanceof. The cast therefore
        // depends on that flag being accurate.
        List<FileNode> nodes = list();
        if (nodes == null) {
            return new ArrayList<>();
        }
        List<FileRef> files = new ArrayList<>(nodes.size());
        for (FileNode node : nodes) {
            if (node.isFileRef()) {
                files.add((FileRef) node);
            }
        }
        return files;
    }

    /**
     * A list of all files in the current directory that are file stores.
     *
     * @return A list of stores.
     */
    public List<FileStore> listStores() throws IOException {
        // The cast depends on isFileStore() returning true only for FileStore instances.
        List<FileNode> nodes = list();
        if (nodes == null) {
            return new ArrayList<>();
        }
        List<FileStore> files = new ArrayList<>(nodes.size());
        for (FileNode node : nodes) {
            if (node.isFileStore()) {
                files.add((FileStore) node);
            }
        }
        return files;
    }

    /**
     * Follows the path and returns matching FilePathWrapper.  The last part of the path may be a file fragment,
     * e.g. ndata:serp=1/./glob:*.json
     *
     * @param path The path with nodes separate by "/" e.g. subA/subB/subC - or the path of the file store only.
     * @return The link to the sub path.
     */
    public FileNode followPath(String path) throws IOException {
        // Surrounding whitespace is trimmed first, so a blank path or "/" resolves to this store.
        SString pathS = SString.wrap(path).trim();
        if (pathS.isEmpty()) {
            return this;
        }

        if (pathS.isSame("/")) {
            return this;
        }

        FileStore store = this;
        String head = pathS.head("/", -1, false).toStringIfEmptyNull();
        String tail = pathS.tail("/", -1, true).toStringIfEmptyNull();
        if (head != null) {
            store = store.getStore(head);
        }

        return store.getNode(tail);
    }

    /**
     * Print the directory structure. After the directory name end with ">", directories are indented by one.
     *
     * @param builder Where to store the printed structure.
     * @param indent How deep in the directory (for multiple calls with multiple levels).
     * @return The builder for more actions.
     */
    public StringBuilder printFull(StringBuilder builder, int indent) throws IOException {
        // Each level is indented by one more space. A folder "docs" containing "a.txt" prints as
        // "docs>" followed by " a.txt".
        for (FileNode node : list()) {
            builder.append(StringUtil.repeat(" ", indent)).append(node.getName());
            if (node.isFileStore()) {
                builder.append(">\n");
                ((FileStore) node).printFull(builder, indent + 1);
            } else {
                builder.append("\n");
            }
        }

        return builder;
    }
}
