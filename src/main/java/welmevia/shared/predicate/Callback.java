/*
 * An action on one value with no result and no checked exceptions.
 */
package welmevia.shared.predicate;

public interface Callback<T> {
    void call(T object);
}
