package welmevia.shared.io.filestore;

/**
 * Checked, and not an IOException: callers catch it beside IOException.
 */
public class FileStoreException extends Exception {

    public FileStoreException() {
    }

    public FileStoreException(String message) {
        super(message);
    }

    public FileStoreException(String message, Throwable cause) {
        super(message, cause);
    }

    public FileStoreException(Throwable cause) {
        super(cause);
    }

}
