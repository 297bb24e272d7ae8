/*
 * Holds a serialized text and its content type, both fixed at construction; the MimeType and
 * one-argument constructors reduce to the two-string one, so the type is kept as its plain string.
 */
package welmevia.shared.serialization.old;

import welmevia.shared.io.MimeType;

/**
 * The string form of a serialized value with its content type; text/plain unless given.
 */
public class SerializedString {
    private final String string;
    private final String contentType;

    public SerializedString(String string) {
        this(string, MimeType.TEXT_PLAIN);
    }

    public SerializedString(String string, MimeType contentType) {
        this(string, contentType.getType());
    }

    public SerializedString(String string, String contentType) {
        this.string = string;
        this.contentType = contentType;
    }

    public String getString() {
        return string;
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * Gives the bare string, so printing or concatenating drops the content type.
     */
    @Override
    public String toString() {
        return string;
    }
}
