/*
 * Resolves one key to a list of entries, and may throw.
 */
package welmevia.shared.predicate;

import java.util.List;

public interface ListLookup<K,E> {
    List<E> lookupList(K key) throws Exception;
}
