/*
 * Defines a single method that looks up one value by key.
 */
package welmevia.shared.predicate;

public interface SingleLookup<K,E> {
    E lookup(K key) throws Exception ;

}
