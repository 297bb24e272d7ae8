package welmevia.shared.io;

/**
 * Implementers should allow items to be built.
 * If the OutputStream needs to be produced, then
 * first set the length and content-type.
 */
public interface OutputStreamMessage extends OutputStreamSource {    
    /**
     * Length in bytes. Set it, and the content type, before opening the stream.
     */
    void setLength(long bytes);
    void setContentType(String contentType);
}
