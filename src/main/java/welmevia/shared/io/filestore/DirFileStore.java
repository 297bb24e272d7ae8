/*
 * Maps a FileStore onto one local directory, keeping its absolute path and resolving each name as
 * a java.io.File below it. The constructor creates the directory at once, and the write methods
 * create missing parent folders first. Reads return DiskFileData objects that hold the file and a
 * reference built from the store. Listing wraps subdirectories as further DirFileStore instances
 * and files as FileRef. A temp parent folder made once when the class loads backs getTempFileStore
 * and newTemp(String), and moves try a rename before falling back to copy and delete.
 */
package welmevia.shared.io.filestore;

import welmevia.shared.io.InputStreamMessage;
import welmevia.shared.io.IoUtil;
import welmevia.shared.io.MimeType;
import welmevia.shared.io.ResetableFileInputStream;
import welmevia.shared.io.SizeInBytes;
import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.util.AssertUtil;
import welmevia.shared.util.FileUtil;
import welmevia.shared.util.SString;
import welmevia.shared.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileSystemUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * DirFileStore is a FileStore(filesystem directory interface) for a single directory.
 * <br/>It is a good practice when using FileStore to use 'directory scoping', define a filestore for the top of your
 * folder and access all directories below through the filestore.
 * This way, when you move to another folder your code doesnt change.
 */
@java.lang.SuppressWarnings({"UnusedDeclaration"})
public class DirFileStore extends FileStore {

  private static final Logger log = Logger.getLogger(DirFileStore.class);
  public static final String PREFIX = "file";
  public static final String ROOTED_PREFIX = "@";
  // A folder with a unique name under the system temp directory, shared by all temp stores while
  // the class stays loaded.
  private static final File tempFileParent;
  private final String basedir;
  private volatile boolean dirMade;

  static {
    File base;
    try {
      // A throwaway temp file is created only to learn where the platform temp directory is. If
      // that fails, "/tmp" is used instead.
      base = File.createTempFile("createTempFile", ".txt").getParentFile();
    }
    catch (IOException e) {
      base = new File("/tmp");
    }
    // A uuid-named subfolder gives each load of this class its own temp tree.
    File parent = new File(base, StringUtil.uuid());
    parent.mkdirs();
    tempFileParent = parent;
  }

  public static DirFileStore getTempFileStore() {
    return new DirFileStore(tempFileParent);
  }

  public static DirFileStore newTemp(FileStore store, String dirLocalName) {
    // The new folder is created under the given store's directory, which is only possible for
    // stores on the local file system.
    if (!store.isLocalFileSystem())
      throw new IllegalArgumentException(store + " is not local");
    return new DirFileStore(new File(store.toFile(), dirLocalName));
  }

  public static DirFileStore newTemp(String dirLocalName) {
    return new DirFileStore(new File(tempFileParent, dirLocalName));
  }

  public static DirFileStore newInstance(String dirLocalName) {
    return new DirFileStore(new File(dirLocalName));
  }

  public static FileRef fileRef(String filepath) {
    // Splits the path into a directory part and a filename part; the store is built from the first
    // and the FileRef names the second.
    String[] parts = FileStoreFactory.toStoreAndFile(filepath);
    return new FileRef(new DirFileStore(parts[0]), parts[1]);
  }

  public static FileRef rootedRef(String rootname, String... pathParts) {
    // Builds a "file:@root..." reference string from the parts and parses it through fileRef.
    SString temp = SString.wrap("file:").append("@" + rootname).append(StringUtil.combineMany("/", pathParts));
    return fileRef(temp.toString());
  }

  /**
   * Example: c:/some/directory/
   */
  public DirFileStore(String basedir) {
    this(new File(basedir));
  }

  /**
   * Make the directory if it does not exist. */
  public DirFileStore(File basedir) {
    // A null directory is rejected before mkdirs, which creates any missing parent folders as
    // well.
    AssertUtil.assertNotNull(basedir, "Input File is null");
    basedir.mkdirs();
    // The path is kept as an absolute path, so references and names printed later always show the
    // full location.
    this.basedir = basedir.getAbsolutePath();
    // A path containing "%{" is logged with the caller's stack trace so the code that created it
    // can be found.
    if (this.basedir.contains("%{")) {
      log.warn("Attempting to create folder with '%{' in name: " + this.basedir + "\n" + ReflectUtil.toStringStackTrace());
    }
  }

  public FileStore newStore(String path) {
    return new DirFileStore(path);
  }

  public String getPath() {
    return basedir;
  }

  public String getReference() {
    return PREFIX + ":" + basedir;
  }


  public String getReferenceTransferable() {
    // Matches getReference, because basedir is already absolute.
    return PREFIX + ":" + new File(basedir).getAbsolutePath();
  }

  public boolean isTransferable() {
    return false;
  }

  public boolean isLocalFileSystem() {
    return true;
  }

  public File toFileObj(String filename) {
    return new File(basedir, filename);
  }

  public File toFile() {
    return new File(basedir);
  }

  public String getDir() {
    return basedir;
  }

  public DirFileStore mkdir(String dir) throws IOException {
    File newDir = new File(basedir, dir);
    // File.mkdir creates one level only and returns false when the folder already exists, so both
    // cases throw here. For example, calling mkdir("logs") twice fails on the second call.
    boolean success = newDir.mkdir();
    if (!success) {
      throw new IOException("Unable to create " + newDir);
    }
    return new DirFileStore(newDir);
  }

  public FileStore getInnerFileStore() {
    return null;
  }

  public SizeInBytes getFree() throws IOException {
    // Free space is reported by commons-io in kilobytes and converted through addKB.
    long kb = FileSystemUtils.freeSpaceKb(basedir);
    return new SizeInBytes().addKB(kb);
  }

  public boolean exists(String filename) {
    File file = new File(basedir, filename);
    return file.exists();
  }

  @NotNull
  public FileStore getStore(String subname) {
    File file = new File(basedir, subname);
    return new DirFileStore(file);
  }

  public FileNode getNode(String subname) {
    File file = new File(basedir, subname);
    // Only an existing directory becomes a store. Anything else, including a missing name, is
    // returned as a file through getFile.
    if (file.isDirectory()) {
      return new DirFileStore(file);
    }
    else {  //or exists as a file
      return getFile(subname);
    }
  }

  public void rename(String oldname, String newname) throws FileStoreFileNotFoundException, FileStoreFileAlreadyExistException, FileStoreNotAllowedException {
    // A rename is a move within this same directory.
    moveLocal(basedir, oldname, basedir, newname);
  }

  private void moveLocal(String sourceDir, String sourceName, String destDir, String destName) throws FileStoreFileNotFoundException, FileStoreFileAlreadyExistException, FileStoreNotAllowedException {

    File sourceFile = new File(sourceDir, sourceName);
    File destFile = new File(destDir, destName);
    // The destination's parent folder is made first, because renameTo fails when it is missing.
    File destDirAsFile = destFile.getParentFile();
    if (!destDirAsFile.exists()) {
      boolean result = destDirAsFile.mkdirs();
      if (!result) {
        throw new FileStoreNotAllowedException(String.format("rename(\"%s\",\"%s\") not allowed: could not create dir %s", sourceName, destName, destDir));
      }
    }
    // A plain rename is tried first; the copy path below runs only when it returns false.
    boolean result = sourceFile.renameTo(destFile);

    //rename failed, fall back to copy and delete
    if (!result) {
      // These checks run only after the rename has failed. They turn the failure into a not-found
      // or already-exists error before any copy is attempted.
      if (!sourceFile.exists())
        throw new FileStoreFileNotFoundException(this, sourceName);
      if (destFile.exists())
        throw new FileStoreFileAlreadyExistException(this, destName);
      try {
        // The fallback copies the bytes and then deletes the source. An IOException during the
        // copy becomes FileStoreNotAllowedException.
        IoUtil.copy(sourceFile, destFile);
        sourceFile.delete();
      }
      catch (IOException e) {
        throw new FileStoreNotAllowedException(String.format("rename(\"%s\",\"%s\") not allowed, %s", sourceName, destName, ReflectUtil.toString(e)));
      }
    }
  }

  public void remove() {
    File file = new File(basedir);
    // Deletes the whole directory tree of this store, not just the files in it.
    FileUtil.deleteAll(file);
  }

  public void remove(String filename) throws FileStoreNotAllowedException {
    File file = new File(basedir, filename);
    boolean result = file.delete();
    // A file that is already gone counts as removed. Only a failed delete that leaves the file in
    // place throws.
    if (!result)
      if (file.exists()) {
        throw new FileStoreNotAllowedException(String.format("remove(\"%s\") not allowed", filename));
      }
  }

  public void copyFrom(FileStore sourceStore, String sourceName, String destName, SizeInBytes size) throws FileStoreFileNotFoundException, FileStoreFileAlreadyExistException, IOException, FileStoreNotAllowedException {
    // Makes sure the base folder exists (one level only) before FileStoreUtil streams the bytes
    // across.
    new File(basedir).mkdir();
    FileStoreUtil.copyBytes(sourceStore, sourceName, this, destName);
  }

  public void moveFrom(FileStore sourceStore, String sourceName, String destName, SizeInBytes size) throws FileStoreFileNotFoundException, FileStoreFileAlreadyExistException, IOException, FileStoreNotAllowedException {
    new File(basedir).mkdir();
    // A local source is moved by rename through moveLocal, using the parent folder and name of its
    // File. Any other source has its bytes streamed and then removed by FileStoreUtil.
    if (sourceStore.isLocalFileSystem()) {
      File sourceFile = sourceStore.toFileObj(sourceName);
      moveLocal(sourceFile.getParent(), sourceFile.getName(), basedir, destName);
    }
    else {
      FileStoreUtil.moveBytes(sourceStore, sourceName, this, destName);
    }
  }

  public OutputStream createNew(String filename, String contentType) throws FileStoreFileAlreadyExistException, FileStoreNotAllowedException {
    File file = new File(basedir, filename);
    try {
      // Missing parent folders are created so nested names like "a/b/c.txt" can be written.
      File parent = file.getParentFile();
      if (parent != null) {
        if (!parent.exists()) {
          parent.mkdirs();
        }
      }

      // createNewFile refuses to overwrite. A false result is turned into an IOException so every
      // failure reaches the one catch below.
      boolean fileCreated = file.createNewFile();
      if (!fileCreated) {
        throw new IOException("signal, file not created");
      }
      // The caller owns the returned stream and must close it.
      return new FileOutputStream(file);
    }
    catch (IOException ex) {
      // If the file is present after the failure, the error is reported as already-exists.
      // Otherwise it becomes not-allowed, with the cause attached.
      if (file.exists()) {
        throw new FileStoreFileAlreadyExistException(this, filename);
      }
      throw new FileStoreNotAllowedException(String.format("createNew(\"%s\",\"%s\"", filename, contentType), ex);
    }
  }

  public SizeInBytes createNew(String filename, InputStreamMessage message) throws FileStoreFileAlreadyExistException, FileStoreNotAllowedException, IOException {
    // Creates the file through createNew, so an existing file fails, then streams the message into
    // it and returns the number of bytes copied.
    OutputStream output = createNew(filename, message.getContentType());
    long size = IoUtil.copy(message.openInputStream(), output);
    return new SizeInBytes(size);
  }

  /**
   * Save file to dir, overwrite existing file, create if necessary.
   */
  public SizeInBytes save(String filename, InputStreamMessage message) throws IOException, FileStoreNotAllowedException {
    File file = new File(basedir, filename);
    File parent = file.getParentFile();
    if (parent != null) {
      if (!parent.exists()) {
        parent.mkdirs();
      }
    }

    // A false result with the file present means an existing file, which is then overwritten. A
    // false result with no file, for example when another process removed it in between, throws.
    boolean fileCreated = file.createNewFile();
    if (!fileCreated) {
      if (!file.exists()) {  //for contention
        throw new FileStoreNotAllowedException(String.format("createNew(\"%s\")", filename));
      }
    }

    // Writes the whole message into the file and reports the number of bytes written.
    long byteCount = IoUtil.copyUnsafe(message, file);
    return new SizeInBytes(byteCount);
  }

  public FileInfo getInfo(String filename) {
    File file = new File(basedir, filename);
    // The reference comes from the store's per-name getReference, so info and data objects print
    // the same location.
    String ref = getReference(filename);
    return new DiskFileData(file, ref);
  }

  public FileData getData(String filename) {
    File file = new File(basedir, filename);
    String ref = getReference(filename);
    return new DiskFileData(file, ref);
  }

  public List<FileNode> list() {
    File dir = new File(basedir);
    // A missing directory lists as empty rather than failing.
    if (!dir.exists()) {
      return Collections.emptyList();
    }
    File[] files = dir.listFiles(new FilenameFilter() {
      public boolean accept(File dir, String name) {
        return (!(name.equals(".") || name.equals("..")));
      }
    });
    // listFiles returns null on an I/O error or when the path is not a directory; this is treated
    // as an empty listing.
    if (files == null) {
      return Collections.emptyList();
    }
    List<FileNode> nodes = new ArrayList<FileNode>(files.length);
    for (File file : files) {
      // Subdirectories become DirFileStore nodes and every other entry becomes a FileRef.
      if (file.isDirectory()) {
        nodes.add(new DirFileStore(file));
      }
      else {
        nodes.add(new FileRef(file));
      }
    }

    return nodes;
  }

  // File data backed directly by a java.io.File. Its length comes from File.length, which is 0 for
  // a missing file, and it carries the reference string it was given.
  static class DiskFileData implements FileData {

    private final String reference;
    private final File file;

    private DiskFileData(File file, String reference) {
      this.file = file;
      this.reference = reference;
    }

    public long getLength() {
      return file.length();
    }

    public SizeInBytes getSize() {
      return new SizeInBytes(getLength());
    }

    public String getContentType() {
      return MimeType.fromString(file.getName()).type;
    }

    public String getFilename() {
      // Returns the absolute file path, unlike getReference, which returns the store-based
      // reference.
      return file.getAbsolutePath();
    }

    public boolean exists() {
      return file.exists();
    }

    public boolean isRepeatable() {
      // Each openInputStream call opens a fresh stream on the file, so the data can be read again.
      return true;
    }

    public InputStream openInputStream() throws IOException {
      return new ResetableFileInputStream(file);
    }

    public String getReference() {
      return reference;
    }

    public String toString() {
      return getReference();
    }
  }

}
