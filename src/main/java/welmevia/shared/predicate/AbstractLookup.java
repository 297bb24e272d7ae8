/*
 * Base for lookups that answer a batch of keys by calling the single-key lookup once per key. Keys
 * are taken in the collection's iteration order, and the results go into an array of the entry
 * type.
 */
package welmevia.shared.predicate;

import welmevia.shared.collection.ArrayUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/***********************************************************************************************************************
 *
 * LOOKUP HELPER
 *
 **********************************************************************************************************************/

public abstract class AbstractLookup<K,E> implements Lookup<K,E> {


    /**
     * Needed to create E[] arrays, which generic code cannot create from E alone.
     */
    private final Class<E> entryType;

    protected AbstractLookup(Class<E> entryType) {
        this.entryType = entryType;
    }

    protected E[] _lookup(Collection<? extends K> keys) throws Exception {
        // A null collection yields an empty list here instead of failing.
        if (keys == null) return ArrayUtil.newArray(entryType, 0);

        E[] results = ArrayUtil.newArray(entryType, keys.size());
        int i=0;
        for (K key : keys) {
            results[i] = lookup(key);
            i++;
        }
        return results;
    }

    @Override
    public final List<E> lookup(Collection<? extends K> keys) throws Exception {
        // Arrays.asList returns a fixed-size list backed by the array, so callers cannot add or
        // remove entries.
        return Arrays.asList(_lookup(keys));
    }
}
