/*
 * An input message whose content type and filename can be set, with each setter returning the
 * message for chaining.
 */
package welmevia.shared.io;

public interface MutableInputStreamMessage extends InputStreamMessage {
    MutableInputStreamMessage setContentType(String contentType);
    MutableInputStreamMessage setFilename(String filename);
}
