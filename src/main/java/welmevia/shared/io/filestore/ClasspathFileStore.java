/*
 * Exposes classpath resources as a read-only FileStore rooted at a base path, using a given class
 * to load them. Relative names are joined to the base path and names starting with "/" are used as
 * given; either way the full name goes to an inner ClasspathFileData, which supplies the stream,
 * size and content type. Every write, rename, move and remove(name) call throws
 * FileStoreNotAllowedException, and listing yields nothing. Static helpers copy a resource into a
 * local store, recopying only when the sizes differ, so code that needs a real file path can get
 * one.
 */
package welmevia.shared.io.filestore;

import welmevia.shared.io.ClasspathInputStreamSource;
import welmevia.shared.io.InputStreamMessage;
import welmevia.shared.io.IoUtil;
import welmevia.shared.io.MimeType;
import welmevia.shared.io.SizeInBytes;
import welmevia.shared.transform.TransformException;
import welmevia.shared.util.FatalException;
import welmevia.shared.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * classpath:/com.whatever
 */
@java.lang.SuppressWarnings({"UnusedDeclaration"})
public class ClasspathFileStore extends FileStore {
  public static final String PREFIX = "classpath";
  // Trims the input and drops a leading "classpath:", so "classpath:/a/b" becomes a store based at
  // "/a/b". The loading class is this anonymous factory class itself.
  public static final FileStoreFactory FACTORY = new FileStoreFactory() {
    public FileStore getFileStore(ResourceLocator locator, String serializedFileStore) {
      serializedFileStore = StringUtil.chopFront(serializedFileStore.trim(), "classpath:");
      return new ClasspathFileStore(this.getClass(), serializedFileStore);
    }
  };

  // Parses a full reference through FACTORY without a ResourceLocator.
  public static FileRef fileRef(String fileRef) throws TransformException, IOException {
    return FACTORY.getFileRef(null, fileRef);
  }

  // The store is based on the directory of the loader class's package, so the filename is resolved
  // relative to it unless it starts with "/".
  public static FileRef fileRef(Class loader, String filename) throws TransformException, IOException {
    return new FileRef(new ClasspathFileStore(loader), filename);
  }

  // Reads the whole resource, resolved against the package of local, into one string.
  public static String readFile(Class local, String filename) throws IOException {
    return IoUtil.toString(new ClasspathFileStore(local).getData(filename).openInputStream());
  }

  public static boolean existsTest(String filename) {
    // Uses a root base of "/" and forces a leading slash, so "a/b.txt" is looked up as "/a/b.txt"
    // whatever the caller passes.
    ClasspathFileStore store = new ClasspathFileStore(ClasspathFileStore.class, "/");
    filename = StringUtil.ensureStartsWith("/", filename);
    return store.exists(filename);
  }

  /**
   * Extracts a classpath file into a temp folder; the extracted file is deleted on exit.
   */
  public static FileRef extractToLocalTempFile(final Class classLoaderSource, final String toFolderName, final String filename) throws IOException {
    // The folder sits under the shared temp parent of DirFileStore, so repeated calls with the
    // same folder name reuse earlier extractions.
    FileStore tempLocalStore = DirFileStore.newTemp(toFolderName);
    FileRef file = extractToFile(classLoaderSource, filename, tempLocalStore);
    // Only the extracted file is registered for deletion on exit; toFileObj works here because the
    // destination is a directory store.
    file.toFileObj().deleteOnExit();  //to file must be non-null
    return file;
  }

  public static String extractToLocalTempPath(final Class classLoaderSource, final String toFolderName, final String filename) throws IOException {
    FileRef file = extractToLocalTempFile(classLoaderSource, toFolderName, filename);
    return file.toFileObj().getAbsolutePath();
  }

  // The destination keeps the same relative filename as the source, so "x/y.bin" lands at
  // "x/y.bin" under localStore.
  public static FileRef extractToFile(final Class classLoaderSource, final String filename, final FileStore localStore) throws IOException {
    ClasspathFileStore store = new ClasspathFileStore(classLoaderSource);
    FileRef sourceFile = new FileRef(store, filename);
    FileRef destFile = new FileRef(localStore, filename);

    try {
      // An existing copy of the same size is kept as it is. For example, a 10-byte local file
      // against a 12-byte resource is removed and recopied, while 12 against 12 is left alone.
      if (destFile.exists()) {
        // The classpath size comes from reading the whole resource stream, so this check costs one
        // full read of the source.
        if (!destFile.getInfo().getSize().equals(sourceFile.getInfo().getSize())) {
          destFile.remove();
          sourceFile.copyTo(destFile);
        }
      }
      else {
        sourceFile.copyTo(destFile);
      }
    }
    catch (FileStoreFileAlreadyExistException e) {
      //do nothing, ok
    }
    catch (FileStoreNotAllowedException e) {
      // Wraps the failure with the store and filename so the failing extraction can be located.
      throw new FatalException(String.format(e + " thrown with localStore: [%1$s] and filename: [%2$s]", localStore.toString(), filename));
    }
    catch (FileStoreFileNotFoundException e) {
      throw new FatalException(e);
    }
    return destFile;
  }

  public static String extractToPath(final Class classLoaderSource, final String filename, final FileStore localStore) throws IOException {
    FileRef file = ClasspathFileStore.extractToFile(classLoaderSource, filename, localStore);
    // Local stores return a File and give an absolute path; any other store falls back to its
    // reference string.
    if (file.toFileObj() != null) {
      return file.toFileObj().getAbsolutePath();
    }
    else {
      return file.getReference();
    }
  }

  public ClasspathFileStore(Class type) {
    // Turns the package name into a slash path, so a class in package a.b.c gives the base
    // "/a/b/c".
    this(type, "/" + StringUtil.replaceSimple(type.getPackage().getName(), ".", "/"));
  }

  /**
   * base path should be empty or start with slash */
  public ClasspathFileStore(Class type, String basePath) {
    this.loader = type;
    // An empty or null base is stored as "", so fullPath never has to handle null.
    if (StringUtil.isEmpty(basePath))
      basePath = "";
    this.basePath = basePath;
  }

  public FileStore newStore(String path) {
    return new ClasspathFileStore(loader, path);
  }

  public String getPath() {
    return basePath;
  }

  public String getReference() {
    return PREFIX + ":" + basePath;
  }

  public String getReferenceTransferable() {
    return getReference();
  }

  public FileStore getInnerFileStore() {
    return null;
  }

  public SizeInBytes getFree() {
    return new SizeInBytes(0L);
  }

  // For example, with base "/a/b", "c.txt" becomes "/a/b/c.txt", while "/x.txt" ignores the base.
  private String fullPath(String filename) {
    if (filename.startsWith("/")) {
      return filename;
    }
    else {
      return StringUtil.combine(basePath, "/", filename);
    }
  }

  // Existence is decided by the resource data object for the full name, not by this store.
  public boolean exists(String filename) {
    filename = fullPath(filename);
    ClasspathFileData stream = new ClasspathFileData(loader, filename);
    return stream.exists();
  }

  @NotNull
  public ClasspathFileStore getStore(String subname) {
    // No existence check is made, so any name yields a sub-store with the combined base path.
    return new ClasspathFileStore(loader, fullPath(subname));
  }

  public FileNode getNode(String subname) {
    // Any name that is not an existing resource, including one that is missing, is returned as a
    // sub-store rather than a file.
    if (exists(subname)) {
      return getFile(subname);
    }
    else {  //or exists as a directory
      return getStore(subname);
    }
  }

  public void rename(String oldname, String newname) throws FileStoreNotAllowedException {
    throw new FileStoreNotAllowedException(String.format("Classpath is readonly, rename(%s,%s)", oldname, newname));
  }

  // Unlike remove(filename), this silently does nothing.
  public void remove() {
    //classpath content cannot be removed
  }

  public void remove(String filename) throws FileStoreNotAllowedException {
    throw new FileStoreNotAllowedException(String.format("Classpath is readonly, remove(%s)", filename));
  }

  public void copyFrom(FileStore sourceStore, String sourceName, String destName, SizeInBytes size) throws IOException, FileStoreFileNotFoundException, FileStoreFileAlreadyExistException, FileStoreNotAllowedException {
    throw new FileStoreNotAllowedException(String.format("Classpath is readonly, copyFrom(%s,%s)", sourceName, destName));
  }

  public void moveFrom(FileStore sourceStore, String sourceName, String destName, SizeInBytes size) throws IOException, FileStoreFileNotFoundException, FileStoreFileAlreadyExistException, FileStoreNotAllowedException {
    throw new FileStoreNotAllowedException(String.format("Classpath is readonly, moveFrom(%s,%s)", sourceName, destName));
  }

  public OutputStream createNew(String filename, String contentType) throws FileStoreNotAllowedException {
    throw new FileStoreNotAllowedException(String.format("Classpath is readonly, createNew(%s)", filename));
  }

  public SizeInBytes createNew(String filename, InputStreamMessage message) throws FileStoreNotAllowedException {
    throw new FileStoreNotAllowedException(String.format("Classpath is readonly, createNew(%s)", filename));
  }

  public SizeInBytes save(String filename, InputStreamMessage message) throws IOException, FileStoreNotAllowedException {
    throw new FileStoreNotAllowedException(String.format("Classpath is readonly, save(%s)", filename));
  }

  // Info and data are the same ClasspathFileData type, built from the fully resolved name.
  public FileInfo getInfo(String filename) {
    filename = fullPath(filename);
    return new ClasspathFileData(loader, filename);
  }

  public FileData getData(String filename) {
    filename = fullPath(filename);
    return new ClasspathFileData(loader, filename);
  }

  public List<FileNode> list() {
    // Classpath contents are not enumerated, so callers walking nodes see an empty store.
    return Collections.emptyList();
  }

  public boolean isFileLocal() {
    return false;
  }

  public boolean isLocalFileSystem() {
    return false;
  }

  public boolean isTransferable() {
    return false;
  }

  public File toFileObj(String filename) {
    // There is no backing local file, so callers must handle null.
    return null;
  }

  private Class loader;
  private String basePath;

  // Resource data tied to the enclosing store, so its reference is formed by that store from the
  // resource name.
  private class ClasspathFileData extends ClasspathInputStreamSource implements FileData {
    private ClasspathFileData(Class classloader, String filename) {
      super(classloader, filename);
    }

    public SizeInBytes getSize() {
      return new SizeInBytes(getLength());
    }

    /**
     * The length is found by reading the entire stream, so each call is a full read. An
     * IOException yields 0, which looks the same as an empty resource.
     */
    public long getLength() {
      try {
        return IoUtil.readForLength(this.openInputStream());
      }
      catch (IOException ex) {
        return 0L;
      }
    }

    public String getContentType() {
      // The content type comes from MimeType, based on the resource name.
      return MimeType.fromString(this.getName()).type;
    }

    public String getFilename() {
      return getName();
    }

    public String getReference() {
      // Delegates to the enclosing store's per-name reference, which prefixes the store's
      // identity.
      return ClasspathFileStore.this.getReference(this.getName());
    }

    public String toString() {
      return getReference();
    }
  }
}
