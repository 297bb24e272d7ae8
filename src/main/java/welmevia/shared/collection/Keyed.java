/*
 * Anything exposing a string key; the key of a KeyTuple may be null.
 */
package welmevia.shared.collection;

public interface Keyed {
    String getKey();
}
