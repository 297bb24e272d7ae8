/*
 * Turns path strings into FileRefs and FileStores by delegating to a single root FileStoreFactory.
 * Each call passes the locator itself to the factory, so a factory can resolve a nested reference
 * through it, as ReadOnlyFileStore's factory does. The stream, info and data lookups all go
 * through getFileRef(String).
 */
package welmevia.shared.io.filestore;

import welmevia.shared.transform.TransformException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * Located resources (InputStreams and Files) given path references
 */
public class ResourceLocator
{
    protected static final Logger log = Logger.getLogger(ResourceLocator.class);

    private final FileStoreFactory rootFactory;

    public ResourceLocator(FileStoreFactory rootFactory)
    {
        this.rootFactory = rootFactory;
    }

    public InputStream getInputStream(String path) throws IOException, TransformException
    {
        FileRef fileRef = getFileRef(path);
        return fileRef.openInputStream();
    }

    public FileInfo getInfo(String path) throws IOException, TransformException
    {
        return getFileRef(path).getInfo();
    }

    public FileData getFile(String path) throws IOException, TransformException
    {
        return getFileRef(path).getData();
    }

    /**
     * A local File is wrapped directly, and the factory is not consulted.
     */
    public FileRef getFileRef(File file)
    {
        return new FileRef(file);
    }

    public FileRef getFileRef(String path) throws IOException, TransformException
    {
        // A null or empty path returns null and never reaches the factory.
        if (path == null || path.length() == 0)
        {
            return null;
        }
        // Passing this lets the factory call back into the locator for any inner reference.
        return rootFactory.getFileRef(this, path);
    }

    public FileStore getFileStore(String path) throws IOException, TransformException
    {
        if (path == null || path.length() == 0)
        {
            return null;
        }
        // Follows the same null-or-empty rule as getFileRef, and the factory picks the store type
        // from the path.
        return rootFactory.getFileStore(this, path);
    }

}
