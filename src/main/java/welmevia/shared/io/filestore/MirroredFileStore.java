/*
 * Presents several stores as one mirror, with the first in the list acting as master. Removals,
 * renames and copies go to every store in order. Reads ask the stores in order and fall back to
 * the next only when one throws IOException, and listing uses the master alone. New files are
 * written to one store and then replicated, with each other store getting a copy through copyFrom
 * where its copy is missing or differs in size. FACTORY reads a "mirror:[ref;ref]rest" text, and
 * getReference writes the bracketed list back.
 */
package welmevia.shared.io.filestore;

import welmevia.shared.io.IOExceptionWrapper;
import welmevia.shared.io.InputStreamMessage;
import welmevia.shared.io.OutputStreamWrapper;
import welmevia.shared.io.SizeInBytes;
import welmevia.shared.transform.TransformException;
import welmevia.shared.util.StringParser;
import welmevia.shared.util.StringUtil;
import welmevia.shared.util.TimeDelta;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class MirroredFileStore extends FileStore {

  private static final Logger log = Logger.getLogger(MirroredFileStore.class);

  public static final String PREFIX = "mirror";
  public static final FileStoreFactory FACTORY = new FileStoreFactory() {
    @Override
    public FileStore getFileStore(ResourceLocator locator, String input) throws IOException, TransformException {
      // After "mirror:", the bracketed part is split on ';' while honouring '\' escapes. Each
      // entry is combined with the text after ']' using "/" before the locator resolves it.
      input = StringUtil.chopFront(input, PREFIX + ":");
      StringParser parser = new StringParser(input).escapeChar('\\');

      List<String> storeRefList = StringUtil.split(parser.takeInDelimited('[', ']'), ";", '\\');

      String pathPostFix = parser.getRest();

      List<FileStore> stores = new ArrayList<FileStore>(storeRefList.size());
      for (String storeRef : storeRefList) {
        stores.add(locator.getFileStore(StringUtil.combine(storeRef, "/", pathPostFix)));
      }
      return new MirroredFileStore(stores);
    }
  };

  /**
   * Order matters. Index 0 is the master for path, listing and streamed creation, and reads try
   * the stores in this order.
   */
  private List<FileStore> stores;

  public MirroredFileStore(List<FileStore> stores) {
    this.stores = stores;
  }

  @Override
  public FileStore newStore(String path) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getPath() {
    return stores.get(0).getPath();
  }

  @Override
  public FileStore getInnerFileStore() {
    return stores.get(0);
  }

  public List<FileStore> getFileStores() {
    return Collections.unmodifiableList(stores);
  }

  @Override
  public SizeInBytes getFree() throws IOException {
    SizeInBytes min = new SizeInBytes(Long.MAX_VALUE);
    boolean found = false;
    IOException lastEx = null;
    for (FileStore store : stores) {
      try {
        SizeInBytes size = store.getFree();
        if (size.toLong() < min.toLong()) {
          min = size;
        }
        found = true;
      } catch (IOException ex) {
        lastEx = ex;
      }
    }
    if (!found) {
      throw lastEx;
    }
    return min;
  }


  @Override
  public boolean exists(String filename) throws IOException {
    IOException lastEx = null;
    for (FileStore store : stores) {
      try {
        if (store.exists(filename)) {
          return true;
        }
      } catch (IOException ex) {
        lastEx = ex;
      }
    }
    if (lastEx != null) {
      throw lastEx;
    }
    return false;

  }

  @NotNull
  @Override
  public FileStore getStore(String subname) {
    throw new UnsupportedOperationException();
  }

  @Override
  public FileNode getNode(String subname) throws IOException {
    return null;
  }

  @Override
  public void remove() throws IOException, FileStoreNotAllowedException {
    for (FileStore store : stores) {
      store.remove();
    }
  }

  @Override
  public void rename(String oldname, String newname) throws IOException, FileStoreFileNotFoundException, FileStoreFileAlreadyExistException, FileStoreNotAllowedException {
    for (FileStore store : stores) {
      store.rename(oldname, newname);
    }
  }

  @Override
  public void remove(String filename) throws IOException, FileStoreNotAllowedException {
    for (FileStore store : stores) {
      store.remove(filename);
    }
  }

  @Override
  public void copyFrom(FileStore sourceStore, String sourceName, String destName, SizeInBytes size) throws IOException, FileStoreFileNotFoundException, FileStoreFileAlreadyExistException, FileStoreNotAllowedException {
    for (FileStore store : stores) {
      store.copyFrom(sourceStore, sourceName, destName, size);
    }
  }

  @Override
  public void moveFrom(FileStore sourceStore, String sourceName, String destName, SizeInBytes size) throws IOException, FileStoreFileNotFoundException, FileStoreFileAlreadyExistException, FileStoreNotAllowedException {
    copyFrom(sourceStore, sourceName, destName, size);
    sourceStore.remove(sourceName);
  }

  @Override
  public OutputStream createNew(final String filename, String contentType) throws IOException, FileStoreFileAlreadyExistException, FileStoreNotAllowedException {
    FileStore masterStore = stores.get(0);
    OutputStreamWrapper wrapper = new OutputStreamWrapper(masterStore.createNew(filename, contentType));
    wrapper.setCloseHandler(new OutputStreamWrapper.CloseHandler() {
      @Override
      public void closeOutputStream(OutputStream stream) throws IOException {
        MirroredFileStore.this.replicate(0, filename);
      }
    });
    return wrapper;
  }

  @Override
  public SizeInBytes createNew(String filename, InputStreamMessage message) throws IOException, FileStoreFileAlreadyExistException, FileStoreNotAllowedException {
    IOException lastEx = null;
    SizeInBytes lastSize = null;
    int i = 0;
    for (; i < stores.size(); i++) {
      lastEx = null;
      try {
        lastSize = stores.get(i).createNew(filename, message);
        break;
      } catch (IOException ex) {
        lastEx = ex;
      }
    }
    if (lastEx != null) {
      throw lastEx;
    }
    replicate(i, filename);
    return lastSize;
  }

  @Override
  public SizeInBytes save(String filename, InputStreamMessage message) throws IOException, FileStoreNotAllowedException {
    throw new UnsupportedOperationException();
  }

  /**
   * Works through a queue of all stores, one head per round. The source is dropped, and so is a
   * store whose copy already matches the source's size. A store whose copy differs in size has
   * that copy removed and is then copied to, and a store without the file is simply copied to. A
   * store leaves the queue only on success; otherwise it stays at the head and is retried.
   */
  private void replicate(int masterPos, String filename) throws IOException {
    FileStore masterStore = stores.get(masterPos);
    FileInfo masterInfo = null;
    LinkedList<FileStore> destStores = new LinkedList<FileStore>();
    destStores.addAll(stores);
    // Caps the rounds so failing stores cannot loop forever. With 3 stores the cap starts at 8 and
    // allows 9 rounds, because the check runs before the decrement.
    int maxLoops = (destStores.size() + 1) * 2;
    IOException lastEx = null;
    while (!destStores.isEmpty() && maxLoops >= 0) {
      lastEx = null;
      maxLoops--;
      FileStore store = destStores.getFirst();
      if (store == masterStore) {
        destStores.removeFirst();
        continue;
      }
      // getInfo sits outside the try, so an IOException here leaves the method at once instead of
      // being retried.
      FileInfo info = store.getInfo(filename);
      try {
        if (info.exists()) {
          if (masterInfo == null) {
            masterInfo = masterStore.getInfo(filename);
          }
          if (info.getSize().equals(masterInfo.getSize())) {
            destStores.removeFirst();
            continue;
          } else {
            try {
              store.remove(filename);
            } catch (FileStoreNotAllowedException ex) {
              throw new IOExceptionWrapper(ex);
            }
          }
        }
        String label = String.format("File(%s) not replicated from(%s) to(%s): ", filename, masterStore, store);
        try {
          if (masterInfo == null) {
            masterInfo = masterStore.getInfo(filename);
          }
          // Success removes the store from the queue. After any of the logged failures below, the
          // store stays at the head and the next round tries it again.
          store.copyFrom(masterStore, filename, filename, masterInfo.getSize());
          destStores.removeFirst();
        } catch (FileStoreFileNotFoundException ex) {
          log.error(label + ex.getMessage(), ex);
        } catch (FileStoreFileAlreadyExistException ex) {
          log.error(label + ex.getMessage(), ex);
        } catch (FileStoreNotAllowedException ex) {
          log.error(label + ex.getMessage(), ex);
        }
      } catch (IOException ex) {
        lastEx = ex;
      }
    }
    // Errors reach the caller only if stores remain and the final round ended in IOException. A
    // final round that only logged returns silently.
    if (!destStores.isEmpty() && lastEx != null) {
      throw lastEx;
    }
  }

  @Override
  public FileInfo getInfo(String filename) throws IOException {
    IOException exLast = null;
    for (FileStore store : stores) {
      try {
        return store.getInfo(filename);
      } catch (IOException ex) {
        exLast = ex;
      }
    }
    if (exLast != null) {
      throw exLast;
    }
    return null;
  }

  @Override
  public FileData getData(String filename) throws IOException {
    IOException exLast = null;
    for (FileStore store : stores) {
      try {
        return store.getData(filename);
      } catch (IOException ex) {
        exLast = ex;
      }
    }
    if (exLast != null) {
      throw exLast;
    }
    return null;
  }

  @Override
  public List<FileNode> list() throws IOException {
    return stores.get(0).list();
  }

  @Override
  public boolean isLocalFileSystem() {
    boolean isLocal;
    for (FileStore store : stores) {
      isLocal = store.isLocalFileSystem();
      if (isLocal) {
        return isLocal;
      }
    }
    return false;
  }

  @Override
  public boolean isTransferable() {
    boolean transferable;
    for (FileStore store : stores) {
      transferable = store.isTransferable();
      if (transferable) {
        return transferable;
      }
    }
    return false;
  }

  @Override
  public File toFileObj(String filename) {
    for (FileStore store : stores) {
      if (store.isLocalFileSystem()) {
        File file = store.toFileObj(filename);
        if (file != null) {
          return file;
        }
      }
    }
    return null;
  }

  @Override
  public boolean isUrlAvailable() {
    boolean isPublicUrl;
    for (FileStore store : stores) {
      isPublicUrl = store.isUrlAvailable();
      if (isPublicUrl) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean isUrlAvailableForDownload() {
    boolean isPublicUrl;
    for (FileStore store : stores) {
      isPublicUrl = store.isUrlAvailableForDownload();
      if (isPublicUrl) {
        return true;
      }
    }
    return false;
  }

  @Override
  public String generateUrlTemporary(String filename, TimeDelta expireDelta, String displayName) throws IOException {
    String publicUrl;
    for (FileStore store : stores) {
      if (store.isUrlAvailable()) {
        publicUrl = store.generateUrlTemporary(filename, expireDelta, displayName);
        if (publicUrl != null) {
          return publicUrl;
        }
      }
    }
    return null;
  }

  @Override
  public String generateUrlTemporaryForDownload(String filename, TimeDelta expireDelta, String downloadName) throws IOException {
    String publicUrl;
    for (FileStore store : stores) {
      if (store.isUrlAvailableForDownload()) {
        publicUrl = store.generateUrlTemporaryForDownload(filename, expireDelta, downloadName);
        if (publicUrl != null) {
          return publicUrl;
        }
      }
    }
    return null;
  }

  @Override
  public String enableUrlPermanent(String filename, boolean secure) throws IOException {
    return null;
  }

  @Override
  public void disableUrlPermanent(String filename) throws IOException {
  }

  @Override
  public String getReference() {
    StringBuilder builder = new StringBuilder();
    builder.append(PREFIX).append(':').append('[');
    for (int i = 0; i < stores.size(); i++) {
      if (i > 0) {
        builder.append(";");
      }
      String ref = stores.get(i).getReference();
      ref = StringUtil.escape(ref, '\\', ";");
      builder.append(ref);
    }
    builder.append(']');
    return builder.toString();
  }

  @Override
  public String getReferenceTransferable() {
    StringBuilder builder = new StringBuilder();
    builder.append(PREFIX).append(':').append('[');
    for (int i = 0; i < stores.size(); i++) {
      if (i > 0) {
        builder.append(";");
      }
      String ref = stores.get(i).getReferenceTransferable();
      ref = StringUtil.escape(ref, '\\', ";");
      builder.append(ref);
    }
    builder.append(']');
    return builder.toString();
  }
}
