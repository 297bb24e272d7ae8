/*
 * Signals that a target file is already present and keeps that file's reference. The reference
 * comes either from the store or from a message of the form "<reference> already exists".
 */
package welmevia.shared.io.filestore;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileStoreFileAlreadyExistException extends FileStoreException {
    private static final Pattern MESSAGE = Pattern.compile("(.+) already exists");

    private String reference;

    public FileStoreFileAlreadyExistException(FileStore store, String filename) {
        super(String.format("%s already exists", store.getReference(filename)));
        this.reference = store.getReference(filename);
    }

    /**
     * For example, the message "s3:b/a.txt already exists" yields the reference "s3:b/a.txt". A
     * message without that suffix is kept whole as the reference.
     */
    public FileStoreFileAlreadyExistException(String message) {
        super(message);
        Matcher matcher = MESSAGE.matcher(message);
        if (matcher.matches()) {
            reference = matcher.group(1);
        } else {
            reference = message;
        }
    }

    public String getReference() {
        return reference;
    }

}
