/*
 * Signals a missing file and keeps its reference. Each constructor leads to the String one, which
 * builds the message "<reference> not found" and recovers the reference from input that already
 * ends with that suffix.
 */
package welmevia.shared.io.filestore;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileStoreFileNotFoundException extends FileStoreException {
    protected static final String MESSAGE_TEXT = " not found";
    private static final Pattern MESSAGE_PATTERN = Pattern.compile("(.+) not found");

    private String ref;

    public FileStoreFileNotFoundException(FileStore store, String filename) {
        this(new FileRef(store, filename));
    }

    public FileStoreFileNotFoundException(FileRef fileRef) {
        this(fileRef.getReference());
    }

    public FileStoreFileNotFoundException(String input) {
        super(toMessage(input));
        this.ref = toReference(input);
    }

    public String getReference() {
        return ref;
    }

    /**
     * Nothing is appended when the suffix is already present, so "a.txt not found" is not doubled.
     * Null input gives just " not found".
     */
    private static String toMessage(String input) {
        if (input == null) {
            return MESSAGE_TEXT;
        }

        if (input.endsWith(MESSAGE_TEXT)) {
            return input;
        }

        return input + MESSAGE_TEXT;
    }

    /**
     * For example, "dir/a.txt not found" gives "dir/a.txt", while input without the suffix is
     * returned unchanged.
     */
    private static String toReference(String message) {
        Matcher matcher = MESSAGE_PATTERN.matcher(message);
        if (matcher.matches()) {
            return matcher.group(1);
        }

        return message;
    }

}
