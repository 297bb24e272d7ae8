/*
 * Supplies the value for a key, given the requesting session and adaptor.
 */
package welmevia.shared.di;

public interface DiUserSession {
    Object get(String key, DiSession session, DiAdaptor adaptor) throws DiTransientException;

}
