/*
 * Thrown where a store refuses an operation such as rename or remove. FileStore.removeAll catches
 * it and skips that removal.
 */
package welmevia.shared.io.filestore;

public class FileStoreNotAllowedException extends FileStoreException {

    public FileStoreNotAllowedException() {
    }

    public FileStoreNotAllowedException(String message) {
        super(message);
    }

    public FileStoreNotAllowedException(String message, Throwable cause) {
        super(message, cause);
    }

    public FileStoreNotAllowedException(Throwable cause) {
        super(cause);
    }

}
