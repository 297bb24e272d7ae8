/*
 * Forwards every FileStore operation unchanged to the wrapped inner store, so a subclass overrides
 * only the calls it needs to alter. The inner store is fixed at construction, and getFileStore and
 * getInnerFileStore both return it. Reference, path, URL and local-file queries also pass through.
 * A wrapper therefore reports the same reference and location as the store it wraps.
 */
package welmevia.shared.io.filestore;

import welmevia.shared.io.InputStreamMessage;
import welmevia.shared.io.SizeInBytes;
import welmevia.shared.util.TimeDelta;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class FileStoreWrapper extends FileStore {
    /**
     * Set once in the constructor and never replaced; every call in this class is routed to it.
     */
    private final FileStore innerStore;

    public FileStoreWrapper(FileStore innerStore) {
        this.innerStore = innerStore;
    }

    /**
     * Returns the same object as getInnerFileStore.
     */
    public FileStore getFileStore() {
        return innerStore;
    }

    public String getPath() {
        return innerStore.getPath();
    }

    public FileStore getInnerFileStore() {
        return innerStore;
    }

    public SizeInBytes getFree() throws IOException {
        return innerStore.getFree();
    }

    public boolean exists(String filename) throws IOException {
        return innerStore.exists(filename);
    }

    /**
     * The returned sub-store comes straight from the inner store, so it is not wrapped by this
     * class.
     */
    @NotNull
    public FileStore getStore(String subname) {
        return innerStore.getStore(subname);
    }

    /**
     * Nodes are resolved by the inner store and come back unwrapped.
     */
    public FileNode getNode(String subname) throws IOException {
        return innerStore.getNode(subname);
    }

    public void rename(String oldname, String newname) throws IOException, FileStoreFileNotFoundException, FileStoreFileAlreadyExistException, FileStoreNotAllowedException {
        innerStore.rename(oldname, newname);
    }

    public void remove() throws IOException, FileStoreNotAllowedException {
        innerStore.remove();
    }

    public void remove(String filename) throws IOException, FileStoreNotAllowedException {
        innerStore.remove(filename);
    }

    /**
     * Copies and moves are decided entirely by the inner store, including which exceptions are
     * thrown.
     */
    public void copyFrom(FileStore sourceStore, String sourceName, String destName, SizeInBytes size) throws IOException, FileStoreFileNotFoundException, FileStoreFileAlreadyExistException, FileStoreNotAllowedException {
        innerStore.copyFrom(sourceStore, sourceName, destName, size);
    }

    public void moveFrom(FileStore sourceStore, String sourceName, String destName, SizeInBytes size) throws IOException, FileStoreFileNotFoundException, FileStoreFileAlreadyExistException, FileStoreNotAllowedException {
        innerStore.moveFrom(sourceStore, sourceName, destName, size);
    }

    /**
     * The returned stream writes directly into the inner store.
     */
    public OutputStream createNew(String filename, String contentType) throws IOException, FileStoreFileAlreadyExistException, FileStoreNotAllowedException {
        return innerStore.createNew(filename, contentType);
    }

    public SizeInBytes createNew(String filename, InputStreamMessage message) throws IOException, FileStoreFileAlreadyExistException, FileStoreNotAllowedException {
        return innerStore.createNew(filename, message);
    }

    public SizeInBytes save(String filename, InputStreamMessage message) throws IOException, FileStoreNotAllowedException {
        return innerStore.save(filename, message);
    }

    public FileInfo getInfo(String filename) throws IOException {
        return innerStore.getInfo(filename);
    }

    public FileData getData(String filename) throws IOException {
        return innerStore.getData(filename);
    }

    public List<FileNode> list() throws IOException {
        return innerStore.list();
    }

    /**
     * Local-file behaviour, such as newTemp choosing file deletion, follows the inner store.
     */
    public boolean isLocalFileSystem() {
        return innerStore.isLocalFileSystem();
    }

    public File toFile() {
        return innerStore.toFile();
    }

    public boolean isTransferable() {
        return innerStore.isTransferable();
    }

    public File toFileObj(String filename) {
        return innerStore.toFileObj(filename);
    }

    public boolean isUrlAvailable() {
        return innerStore.isUrlAvailable();
    }

    public boolean isUrlAvailableForDownload() {
        return innerStore.isUrlAvailableForDownload();
    }

    public String generateUrlTemporary(String filename, TimeDelta expireDelta, String displayName) throws IOException {
        return innerStore.generateUrlTemporary(filename, expireDelta, displayName);
    }

    public String generateUrlTemporaryForDownload(String filename, TimeDelta expireDelta, String downloadName) throws IOException {
        return innerStore.generateUrlTemporaryForDownload(filename, expireDelta, downloadName);
    }

    public String enableUrlPermanent(String filename, boolean secure) throws IOException {
        return innerStore.enableUrlPermanent(filename, secure);
    }

    public void disableUrlPermanent(String filename) throws IOException {
        innerStore.disableUrlPermanent(filename);
    }

    /**
     * Returns the inner store's reference, so a wrapper and its inner store resolve to the same
     * location.
     */
    public String getReference() {
        return innerStore.getReference();
    }

    public String getReferenceTransferable() {
        return innerStore.getReferenceTransferable();
    }
}
