package welmevia.shared.crypto;

/**
 * Thrown when an encryptor cannot encrypt or decrypt its input.
 */
public class EncryptionException extends RuntimeException {

    public EncryptionException(String message) {
        super(message);
    }

    public EncryptionException(Throwable cause) {
        super(cause);
    }
}
