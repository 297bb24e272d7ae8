/*
 * A store that keeps nothing. Writes are accepted and discarded, each query reports an absent
 * file, zero space or an empty list, and each change operation does nothing. Sub-stores resolve to
 * the same instance. FACTORY returns the shared FILE_STORE for any input, so a "null:" reference
 * maps back to it.
 */
package welmevia.shared.io.filestore;

import welmevia.shared.io.InputStreamMessage;
import welmevia.shared.io.SizeInBytes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class NullFileStore extends FileStore {
  public static final String PREFIX = "null";
  /**
   * Shared instance whose reference is "null:".
   */
  public static final FileStore FILE_STORE = new NullFileStore(PREFIX);

  public static final FileStoreFactory FACTORY = new FileStoreFactory() {
    @Override
    public FileStore getFileStore(ResourceLocator locator, String serializedFileStore) throws FileStoreDeserializeException, IOException {
      return NullFileStore.FILE_STORE;
    }
  };

  private final String prefix;

  public NullFileStore(String prefix) {
    this.prefix = prefix;
  }

  @Override
  public FileStore newStore(String path) {
    return this;
  }

  @Override
  public String getPath() {
    return "";
  }

  @Override
  public FileStore getInnerFileStore() {
    return null;
  }

  @Override
  public SizeInBytes getFree() throws IOException {
    return SizeInBytes.ZERO;
  }

  @Override
  public boolean exists(String filename) throws IOException {
    return false;
  }

  @NotNull
  @Override
  public FileStore getStore(String subname) {
    return this;
  }

  @Override
  public FileNode getNode(String subname) throws IOException {
    return null;
  }

  @Override
  public void remove() {

  }

  @Override
  public void rename(String oldname, String newname) throws IOException, FileStoreFileNotFoundException, FileStoreFileAlreadyExistException, FileStoreNotAllowedException {

  }

  @Override
  public void remove(String filename) throws IOException, FileStoreNotAllowedException {

  }

  @Override
  public void copyFrom(FileStore sourceStore, String sourceName, String destName, SizeInBytes size) throws IOException, FileStoreFileNotFoundException, FileStoreFileAlreadyExistException, FileStoreNotAllowedException {

  }

  @Override
  public void moveFrom(FileStore sourceStore, String sourceName, String destName, SizeInBytes size) throws IOException, FileStoreFileNotFoundException, FileStoreFileAlreadyExistException, FileStoreNotAllowedException {

  }

  @Override
  public OutputStream createNew(String filename, String contentType) throws IOException, FileStoreFileAlreadyExistException, FileStoreNotAllowedException {
    return new ByteArrayOutputStream();
  }

  @Override
  public SizeInBytes createNew(String filename, InputStreamMessage message) throws IOException, FileStoreFileAlreadyExistException, FileStoreNotAllowedException {
    return SizeInBytes.NULL;
  }

  @Override
  public SizeInBytes save(String filename, InputStreamMessage message) throws IOException, FileStoreNotAllowedException {
    return SizeInBytes.NULL;
  }

  @Override
  public FileInfo getInfo(String filename) throws IOException {
    return new FileData.NotExists(getReference(filename));
  }

  @Override
  public FileData getData(String filename) throws IOException {
    return new FileData.NotExists(getReference(filename));
  }

  @Override
  public List<FileNode> list() throws IOException {
    return Collections.emptyList();
  }

  @Override
  public boolean isLocalFileSystem() {
    return false;
  }

  @Override
  public boolean isTransferable() {
    return true;
  }

  @Override
  public File toFileObj(String filename) {
    return null;
  }

  @Override
  public String getReference() {
    return prefix + ":";
  }

  @Override
  public String getReferenceTransferable() {
    return getReference();
  }
}
