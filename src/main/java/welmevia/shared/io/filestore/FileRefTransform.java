/*
 * Converts a FileRef to its reference string and resolves a string back through the given
 * ResourceLocator; null maps to null both ways.
 */
package welmevia.shared.io.filestore;

import welmevia.shared.transform.AbstractTransform;
import welmevia.shared.transform.TransformException;

import java.io.IOException;

public class FileRefTransform extends AbstractTransform<FileRef, String> {
    private final ResourceLocator locator;

    public FileRefTransform(ResourceLocator locator) {
        super(FileRef.class, String.class);
        this.locator = locator;
    }

    @Override
    public String fromSource(FileRef instance) {
        return instance == null ? null : instance.getReference();
    }

    @Override
    public FileRef toSource(String value) throws TransformException {
        try {
            return value == null ? null : locator.getFileRef(value);
        } catch (IOException e) {
            // Lookup I/O failures surface as TransformException, the only checked exception
            // toSource declares.
            throw new TransformException(e);
        }
    }
}
