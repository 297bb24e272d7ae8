/*
 * Adds batch lookup to SingleLookup. The default calls lookup once per key in iteration order,
 * keeps null results, and fails on a null collection.
 */
package welmevia.shared.predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public interface Lookup<K,E> extends SingleLookup<K,E> {

    default List<E> lookup(Collection<? extends K> keys) throws Exception {
        List<E> results = new ArrayList<E>(keys.size());
        for (K key : keys) {
            results.add(lookup(key));
        }
        return results;
    }
}
