/*
 * Stores each string value as a file in a FileStore, named after its key with every "/" replaced
 * by "_" and ".txt" appended. put replaces a value by removing the file and then creating it
 * again, and retries if another writer creates the file in between. putAndGet only creates the
 * file and then reads back whatever is stored, so the first stored value wins. get turns every
 * failure into null, and list strips the ".txt" suffix from the stored names to give the keys
 * back.
 */
package welmevia.shared.keyvaluestore;

import welmevia.shared.io.IOExceptionWrapper;
import welmevia.shared.io.InputStreamMessage;
import welmevia.shared.io.InputStreamMessages;
import welmevia.shared.io.IoUtil;
import welmevia.shared.io.filestore.FileData;
import welmevia.shared.io.filestore.FileRef;
import welmevia.shared.io.filestore.FileStore;
import welmevia.shared.io.filestore.FileStoreFileAlreadyExistException;
import welmevia.shared.io.filestore.FileStoreNotAllowedException;
import welmevia.shared.util.FatalException;
import welmevia.shared.util.SString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileStoreKeyValueStore implements KeyValueStore {

    private final FileStore fileStore;

    public FileStoreKeyValueStore(FileStore fileStore) {
        if (fileStore == null) {
            throw new NullPointerException("FileStore");
        }
        this.fileStore = fileStore;
    }

    @Override
    public boolean exists(String key) throws IOException {
        return fileStore.exists(getFilename(key));
    }

    @Override
    public void put(String key, String value) throws IOException {
        // Only FileStoreFileAlreadyExistException loops back to retry.
        // FileStoreNotAllowedException becomes a FatalException, and any other IOException
        // propagates to the caller.
        while (true) {
            try {
                InputStreamMessage message = InputStreamMessages.fromString(value);
                String filename = getFilename(key);
                // The old file is removed first because createNew fails on an existing file, as
                // both catch blocks show.
                if (fileStore.exists(filename)) {
                    fileStore.remove(filename);
                }
                fileStore.createNew(filename, message);
                return;
            } catch (FileStoreFileAlreadyExistException e) {
                // created concurrently, retry
            } catch (FileStoreNotAllowedException ex) {
                throw new FatalException(ex);
            }
        }
    }

    @Override
    public String putAndGet(String key, String value) throws IOException{
        try {
            InputStreamMessage message = InputStreamMessages.fromString(value);
            // There is no exists check here, so an existing file makes createNew throw, and that
            // exception is ignored. For example, putAndGet("a","1") followed by putAndGet("a","2")
            // returns "1" both times.
            fileStore.createNew(getFilename(key), message);
        } catch (FileStoreFileAlreadyExistException e) {
            // keep the stored value
        } catch (FileStoreNotAllowedException ex) {
            throw new FatalException(ex);
        }
        return get(key);
    }


    /**
     * Gets the value if it exists, null otherwise. Does not throw
     */
    @Override
    public String get(String key) {
        FileData fileData = null;
        try {
            fileData = fileStore.getData(getFilename(key));
            // A missing file gives null, and so does any exception, including an I/O error or a
            // null key.
            if (!fileData.exists()) {
                return null;
            }
            return IoUtil.toString(fileData);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void remove(String key) throws IOExceptionWrapper {
        try {
            fileStore.remove(getFilename(key));
        } catch (Exception e) {
            // Every exception from the store, checked or not, is wrapped in IOExceptionWrapper.
            throw new IOExceptionWrapper(e);
        }
    }

    /**
     * The mapping is many-to-one: "a/b" and "a_b" both map to "a_b.txt" and share one stored
     * value.
     */
    private String getFilename(String key) {
        key = key.replace("/", "_") + ".txt";
        return key;
    }

    @Override
    public List<String> list() throws IOException {
        List<FileRef> files = fileStore.listFiles();
        List<String> keys = new ArrayList<>(files.size());
        for (FileRef file : files) {
            // Keys come back with "_" where they held "/", because the name mapping cannot be
            // reversed.
            String key = SString.wrap(file.getNameLastToken()).trimTail(".txt").toString();
            keys.add(key);
        }
        return keys;
    }
}
