package welmevia.shared.util;

/**
 * Marker interface to document that the
 * implementing type represents some
 * type of a NULL object.
 *
 * It will still be possible to have
 * this type wrapped by an option type
 * and assignable to null
 */
public interface NullObject {
}
