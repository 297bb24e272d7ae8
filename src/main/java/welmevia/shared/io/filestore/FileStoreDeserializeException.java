/*
 * An unchecked exception whose four constructors only pass an optional message and cause on to
 * RuntimeException, so throwing it needs no throws clause.
 */
package welmevia.shared.io.filestore;

public class FileStoreDeserializeException extends RuntimeException {

    public FileStoreDeserializeException() {
    }

    public FileStoreDeserializeException(String message) {
        super(message);
    }

    public FileStoreDeserializeException(String message, Throwable cause) {
        super(message, cause);
    }

    public FileStoreDeserializeException(Throwable cause) {
        super(cause);
    }

}
