/*
 * Keeps files entirely in memory: each file is a byte buffer in a concurrent map keyed by
 * filename, and nested stores sit in a second map. A shared free-space counter starts at the
 * store's initial size. It drops as bytes are written into any file's buffer and is credited back
 * when a file is removed or replaced by save; remove() resets it. Named stores from getInstance
 * are cached in a static registry, so the same name yields the same instance, while unnamed ones
 * get a name from a counter. FACTORY turns a "mem:name(size)" reference, the layout getReference
 * emits, back into a store.
 */
package welmevia.shared.io.filestore;

import welmevia.shared.io.InputStreamMessage;
import welmevia.shared.io.IoUtil;
import welmevia.shared.io.SizeInBytes;
import welmevia.shared.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class MemoryFileStore extends FileStore {
  /**
   * Supplies the names of unnamed stores: 0, 1, 2 and so on, in call order. Those stores are never
   * put in the registry.
   */
  private static final AtomicInteger anonymousStoreCounter = new AtomicInteger();

  /**
   * Registry of named stores. It is a plain HashMap, and it is only touched inside the
   * synchronized getInstance(name, size).
   */
  private static final Map<String, MemoryFileStore> fileStores = new HashMap<String, MemoryFileStore>(4);

  public static final String PREFIX = "mem";

  /**
   * Named store with a default capacity of 10000 GB. If the name is already registered, the
   * existing store is returned.
   */
  public static MemoryFileStore getInstance(String name) {
    SizeInBytes size = new SizeInBytes().addGB(10000L);
    return getInstance(name, size);
  }

  /**
   * Returns the registered store for name, creating and registering it on first use. The size only
   * matters on that first call; later calls with the same name ignore it.
   */
  public static synchronized MemoryFileStore getInstance(String name, SizeInBytes size) {
    MemoryFileStore last = fileStores.get(name);
    if (last == null) {
      last = new MemoryFileStore(name, size);
      fileStores.put(name, last);
    }
    return last;
  }

  /**
   * Creates a new, unregistered store on each call, named by the counter, e.g. "0" and then "1".
   */
  public static MemoryFileStore getInstance(SizeInBytes size) {
    int i = anonymousStoreCounter.getAndIncrement();
    return new MemoryFileStore("" + i, size);
  }

  public static MemoryFileStore getInstance() {
    SizeInBytes size = new SizeInBytes().addGB(10000L);
    return getInstance(size);
  }

  public static final FileStoreFactory FACTORY = new FileStoreFactory() {
    // Captures the text between a '(' and the next ')', which FACTORY takes as the size.
    private final Pattern SIZE_PATTERN = Pattern.compile("\\(([^)]+)\\)");

    @Override
    public FileStore getFileStore(ResourceLocator locator, String serializedFileStore) {
      serializedFileStore = StringUtil.chopFront(serializedFileStore, "mem:");
      String name = StringUtil.head(serializedFileStore, "(", true);
      String sizeStr = StringUtil.extract(serializedFileStore, SIZE_PATTERN);
      if (StringUtil.isEmpty(name) && StringUtil.isEmpty(sizeStr)) {
        return MemoryFileStore.getInstance();
      }
      if (StringUtil.isEmpty(sizeStr)) {
        return MemoryFileStore.getInstance(name);
      }
      SizeInBytes bytes = SizeInBytes.fromString(sizeStr);
      if (StringUtil.isEmpty(name)) {
        return MemoryFileStore.getInstance(bytes);
      }
      return MemoryFileStore.getInstance(name, bytes);
    }
  };

  /**
   * Set only by addNestedFileStore. It is null for top-level stores and for stores made by
   * getStore or newStore.
   */
  private final MemoryFileStore parent;
  private final String name;
  /**
   * Capacity given at construction. remove() and getInitialSize return to it, and child stores are
   * sized from it.
   */
  private final Long initialSize;
  /**
   * Goes down as bytes reach any file buffer and up as files are removed or replaced. Writes are
   * not refused at zero, so the counter can fall below it.
   */
  private final AtomicLong freeSpaceInBytes = new AtomicLong();
  private final ConcurrentHashMap<String, MemoryFile> files = new ConcurrentHashMap<String, MemoryFile>(10);

  /**
   * Child stores by sub-name, filled by addNestedFileStore and getStore and listed after the files
   * by list().
   */
  private final ConcurrentHashMap<String, FileStore> stores = new ConcurrentHashMap<String, FileStore>(10);

  private MemoryFileStore(String name, SizeInBytes fileSystemSpaceInBytes) {
    this(null, name, fileSystemSpaceInBytes);
  }

  private MemoryFileStore(MemoryFileStore parent, String name, SizeInBytes fileSystemSpaceInBytes) {
    this.parent = parent;
    this.name = name;
    this.initialSize = fileSystemSpaceInBytes.toLong();
    this.freeSpaceInBytes.set(initialSize);
  }

  /**
   * Makes a child with this store as parent and the same initial size, and registers it under
   * nestedName, replacing any child already there.
   */
  public MemoryFileStore addNestedFileStore(String nestedName) {
    MemoryFileStore store = new MemoryFileStore(this, nestedName, new SizeInBytes(initialSize));
    stores.put(nestedName, store);
    return store;
  }

  /**
   * Returns a fresh store, registered nowhere, whose capacity is this store's current free space;
   * e.g. 100 bytes initial with 30 written gives a 70-byte store.
   */
  @Override
  public FileStore newStore(String path) {
    return new MemoryFileStore(path, new SizeInBytes(freeSpaceInBytes.get()));
  }

  @Override
  public String getPath() {
    return name;
  }

  @Override
  public FileStore getInnerFileStore() {
    return null;
  }

  @Override
  public SizeInBytes getFree() {
    return new SizeInBytes(freeSpaceInBytes.get());
  }

  public SizeInBytes getInitialSize() {
    return new SizeInBytes(initialSize);
  }

  @Override
  public boolean exists(String filename) {
    return files.containsKey(filename);
  }

  @NotNull
  @Override
  public FileStore getStore(String subname) {
    FileStore store = stores.get(subname);
    if (store == null) {
      FileStore created = new MemoryFileStore(name + "/" + subname, new SizeInBytes(initialSize));
      store = stores.putIfAbsent(subname, created);
      if (store == null) {
        store = created;
      }
    }
    return store;
  }

  @Override
  public FileNode getNode(String subname) throws IOException {
    FileStore inner = stores.get(subname);
    if (inner != null) {
      return inner;
    } else if (files.containsKey(subname)) {
      return new FileRef(this, subname);
    }
    return null;
  }

  @Override
  public void rename(String oldname, String newname) throws FileStoreFileAlreadyExistException, FileStoreFileNotFoundException {
    //TODO: ensure those actions not interfere, maybe introduce more complex methods
    MemoryFile oldfile = files.get(oldname);
    if (oldfile == null) {
      throw new FileStoreFileNotFoundException(this, oldname);
    }
    // putIfAbsent claims the new name without overwriting an existing file. The old entry is then
    // removed only if it still maps to the same file, so a replacement made meanwhile under
    // oldname is kept. Free space is unchanged because the bytes stay in the same buffer.
    MemoryFile result = files.putIfAbsent(newname, oldfile);
    if (result != null) {
      throw new FileStoreFileAlreadyExistException(this, newname);
    }
    files.remove(oldname, oldfile);
  }

  @Override
  public void remove() {
    // Drops every file and child store and restores the full initial capacity.
    files.clear();
    stores.clear();
    freeSpaceInBytes.set(initialSize);
  }

  @Override
  public void remove(String filename) {
    //TODO: ensure those actions not interfere, maybe introduce more complex methods
    MemoryFile file = files.remove(filename);
    // Only a file that was actually present gives its current length back to the free-space
    // counter.
    if (file != null) {
      freeSpaceInBytes.getAndAdd(file.getSize().toLong());
    }
  }

  @Override
  public void copyFrom(FileStore sourceStore, String sourceName, String destName, SizeInBytes size) throws IOException, FileStoreFileNotFoundException, FileStoreFileAlreadyExistException, FileStoreNotAllowedException {
    // The size argument is not used; FileStoreUtil copies the bytes.
    FileStoreUtil.copyBytes(sourceStore, sourceName, this, destName);
  }

  @Override
  public void moveFrom(FileStore sourceStore, String sourceName, String destName, SizeInBytes size) throws IOException, FileStoreFileNotFoundException, FileStoreFileAlreadyExistException, FileStoreNotAllowedException {
    welmevia.shared.io.filestore.FileStoreUtil.moveBytes(sourceStore, sourceName, this, destName);
  }

  @Override
  public OutputStream createNew(String filename, String contentType) throws FileStoreFileAlreadyExistException {
    // The file is registered before any byte is written. It is therefore visible, with a growing
    // length, while the caller writes, and a second create with the same name fails at once.
    MemoryFile file = new MemoryFile(filename, contentType);
    if (files.putIfAbsent(filename, file) != null) {
      throw new FileStoreFileAlreadyExistException(this, filename);
    }
    return file.stream;
  }

  @Override
  public SizeInBytes createNew(String filename, InputStreamMessage message) throws FileStoreFileAlreadyExistException, IOException {
    // Goes through the stream-returning createNew, so the name check and space accounting are
    // shared. The result is the count of bytes copied.
    OutputStream output = createNew(filename, message.getContentType());
    long size = IoUtil.copy(message, output);
    return new SizeInBytes(size);
  }

  @Override
  public SizeInBytes save(String filename, InputStreamMessage message) throws IOException, FileStoreNotAllowedException {
    // The new buffer is filled before it enters the map, so readers keep seeing the old file until
    // the swap, and the old file's bytes are credited afterwards. With 70 free after a 30-byte
    // file, saving 40 bytes over it drops the counter to 30 while copying and then raises it to
    // 60.
    MemoryFile file = new MemoryFile(filename, message.getContentType());
    long size = IoUtil.copy(message, file.stream);
    MemoryFile old = files.put(filename, file);
    if (old != null) {
      freeSpaceInBytes.getAndAdd(old.getSize().toLong());
    }
    return new SizeInBytes(size);
  }

  @Override
  public boolean isLocalFileSystem() {
    return false;
  }

  @Override
  public boolean isTransferable() {
    return false;
  }

  @Override
  public File toFileObj(String filename) {
    return null;
  }

  @Override
  public FileInfo getInfo(String filename) {
    return getData(filename);
  }

  @Override
  public FileData getData(String filename) {
    MemoryFile file = files.get(filename);
    if (file == null) {
      return new FileData.NotExists(getReference(filename));
    } else {
      return file;
    }
  }

  @Override
  public List<FileNode> list() {
    // Files come first, each wrapped in a new FileRef, followed by the child stores.
    List<FileNode> nodes = new ArrayList<FileNode>(files.size() + stores.size());
    for (String name : files.keySet()) {
      nodes.add(new FileRef(this, name));
    }
    for (FileStore innerStore : stores.values()) {
      nodes.add(innerStore);
    }
    return nodes;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getReference() {
    // Layout is "mem:<name>(<initial size>)", the same shape FACTORY splits into name and size.
    return String.format("%s:%s(%s)", PREFIX, name, getInitialSize());
  }

  @Override
  public String getReferenceTransferable() {
    return null;
  }

  /**
   * One file's data. Its buffer both holds the bytes and charges the enclosing store's free space
   * on every write.
   */
  private class MemoryFile implements FileData {
    private String name;
    private final String contentType;
    /**
     * Both write overrides adjust the enclosing store's counter after buffering: one byte per
     * write(int), and len per array write.
     */
    private final ByteArrayOutputStream stream = new ByteArrayOutputStream(255) {
      @Override
      public synchronized void write(int b) {
        super.write(b);
        freeSpaceInBytes.getAndDecrement();
      }

      @Override
      public synchronized void write(byte[] b, int off, int len) {
        super.write(b, off, len);
        freeSpaceInBytes.getAndAdd(-len);
      }
    };

    public MemoryFile(String name, String contentType) {
      this.name = name;
      this.contentType = contentType;
    }

    public String getName() {
      return name;
    }

    @Override
    public long getLength() {
      // Current buffer size, which still grows while a writer holds the stream.
      return stream.size();
    }

    @Override
    public SizeInBytes getSize() {
      return new SizeInBytes(getLength());
    }

    @Override
    public String getContentType() {
      return contentType;
    }

    @Override
    public String getFilename() {
      return name;
    }

    @Override
    public boolean exists() {
      return true;
    }

    @Override
    public boolean isRepeatable() {
      return true;
    }

    @Override
    public InputStream openInputStream() throws IOException {

      // toByteArray copies the buffer, so each reader gets its own snapshot; this is why
      // isRepeatable can report true.
      byte[] bytes = stream.toByteArray();
      return new ByteArrayInputStream(bytes);
    }

    @Override
    public String getReference() {
      return MemoryFileStore.this.getReference(name);
    }

    @Override
    public String toString() {
      return getReference();
    }
  }
}
