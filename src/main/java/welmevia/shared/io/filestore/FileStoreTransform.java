/*
 * Converts a FileStore to its physical reference string and back, resolving strings through the
 * ResourceLocator given at construction. Null maps to null in both directions.
 */
package welmevia.shared.io.filestore;

import welmevia.shared.transform.AbstractTransform;
import welmevia.shared.transform.TransformException;

import java.io.IOException;

public class FileStoreTransform extends AbstractTransform<FileStore, String> {
    private final ResourceLocator locator;

    public FileStoreTransform(ResourceLocator locator) {
        super(FileStore.class, String.class);
        this.locator = locator;
    }

    @Override
    public String fromSource(FileStore instance) {
        return instance == null ? null : instance.getReference();
    }

    @Override
    public FileStore toSource(String value) throws TransformException {
        if (value == null) {
            return null;
        }

        // An IOException from resolving the store is wrapped in TransformException, the only
        // checked exception toSource declares.
        try {
            return locator.getFileStore(value);
        } catch (IOException ex) {
            throw new TransformException(ex);
        }
    }
}
