/*
 * Wraps another FileStore so that reads pass through to it, while the rename, remove, copy, move,
 * create and save overrides all throw FileStoreNotAllowedException without touching the wrapped
 * store. FACTORY strips the "readonly:" tag from a serialized reference, resolves the rest through
 * the ResourceLocator and wraps the result. getReference and getReferenceTransferable put the tag
 * back, so a reference written here can be handed to FACTORY again. newStore and getStore wrap the
 * child stores as well, so the restriction carries down to them.
 */
package welmevia.shared.io.filestore;

import welmevia.shared.io.InputStreamMessage;
import welmevia.shared.io.SizeInBytes;
import welmevia.shared.transform.TransformException;
import welmevia.shared.util.StringUtil;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Allows access to an existing file store.  Does not allow the contents of file system to be altered
 */
public class ReadOnlyFileStore extends FileStoreWrapper
{
    private static final Logger log = Logger.getLogger(ReadOnlyFileStore.class);

    /**
     * Scheme tag placed in front of the wrapped store's reference, followed by ':', and stripped
     * again by FACTORY.
     */
    public static final String PREFIX = "readonly";

    public static final FileStoreFactory FACTORY = new FileStoreFactory()
    {
        @Override
        public FileStore getFileStore(ResourceLocator locator, String serializedFileStore) throws TransformException, IOException
        {
            // Removes the leading "readonly:" so the locator resolves only the inner store's
            // reference; for example "readonly:X" leaves "X".
            serializedFileStore = StringUtil.chopFront(serializedFileStore, PREFIX + ":");
            // The locator may hand back a store of any kind, including another read-only one;
            // whatever it returns is wrapped here.
            return new ReadOnlyFileStore(locator.getFileStore(serializedFileStore));
        }
    };

    public ReadOnlyFileStore(FileStore store)
    {
        super(store);
    }

    @Override
    public FileStore newStore(String path)
    {
        // The child store is wrapped again, because returning it bare would let writes bypass this
        // wrapper.
        return new ReadOnlyFileStore(getInnerFileStore().newStore(path));
    }

    @Override
    public FileStore getStore(String subname)
    {
        return new ReadOnlyFileStore(getInnerFileStore().getStore(subname));
    }

    @Override
    public void rename(String oldname, String newname) throws IOException, FileStoreFileNotFoundException, FileStoreFileAlreadyExistException, FileStoreNotAllowedException
    {
        // The message carries this store's toString and the arguments, so the log shows which
        // store refused the call.
        throw new FileStoreNotAllowedException(String.format("%s:rename(%s,%s) not allowed, readonly", this, oldname, newname));
    }

    @Override
    public void remove() throws IOException, FileStoreNotAllowedException
    {
        throw new FileStoreNotAllowedException(String.format("%s:remove() not allowed, readonly", this));
    }

    @Override
    public void remove(String filename) throws IOException, FileStoreNotAllowedException
    {
        throw new FileStoreNotAllowedException(String.format("%s:remove(%s) not allowed, readonly", this, filename));
    }

    @Override
    public void copyFrom(FileStore sourceStore, String sourceName, String destName, SizeInBytes size) throws IOException, FileStoreFileNotFoundException,
                                                                                                             FileStoreFileAlreadyExistException, FileStoreNotAllowedException
    {
        // The exception is thrown before anything is read from sourceStore, so the source is left
        // unchanged.
        throw new FileStoreNotAllowedException(String.format("%s:copyFrom(%s,%s,%s) not allowed, readonly", this, sourceStore, sourceName, destName));
    }

    @Override
    public void moveFrom(FileStore sourceStore, String sourceName, String destName, SizeInBytes size) throws IOException, FileStoreFileNotFoundException,
                                                                                                             FileStoreFileAlreadyExistException, FileStoreNotAllowedException
    {
        throw new FileStoreNotAllowedException(String.format("%s:moveFrom(%s,%s,%s) not allowed, readonly", this, sourceStore, sourceName, destName));
    }

    @Override
    public OutputStream createNew(String filename, String contentType) throws IOException, FileStoreFileAlreadyExistException, FileStoreNotAllowedException
    {
        // The stream-returning variant fails before any stream exists, so callers never hold an
        // open output for a read-only store.
        throw new FileStoreNotAllowedException(String.format("%s:createNew(%s,%s) not allowed, readonly", this, filename, contentType));
    }

    @Override
    public SizeInBytes createNew(String filename, InputStreamMessage message) throws IOException, FileStoreFileAlreadyExistException, FileStoreNotAllowedException
    {
        throw new FileStoreNotAllowedException(String.format("%s:createNew(%s,%s) not allowed, readonly", this, filename, message));
    }

    @Override
    public SizeInBytes save(String filename, InputStreamMessage message) throws IOException, FileStoreNotAllowedException
    {
        throw new FileStoreNotAllowedException(String.format("%s:save(%s,%s) not allowed, readonly", this, filename, message));
    }

    @Override
    public String getReference()
    {
        // If the wrapped store's reference is "X", this returns "readonly:X", which FACTORY turns
        // back into a read-only wrapper.
        return PREFIX + ":" + getFileStore().getReference();
    }

    @Override
    public String getReferenceTransferable()
    {
        // The transferable form gets the same tag, so a read-only store stays read-only when its
        // reference is used elsewhere.
        return PREFIX + ":" + getFileStore().getReferenceTransferable();
    }

}
