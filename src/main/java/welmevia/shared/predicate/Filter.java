/*
 * Maps a value to another value of the same type.
 */
package welmevia.shared.predicate;

public interface Filter<T> {

    T filter(T value);
}
