/*
 * A Lookup that can also store an entry under a key.
 */
package welmevia.shared.predicate;

public interface Repository<K,E> extends Lookup<K,E> {

    public E put(K key, E entry);
}
