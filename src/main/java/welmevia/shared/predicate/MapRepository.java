/*
 * Repository backed by a Map: put and lookup pass straight to the map, and batch lookups come from
 * AbstractLookup.
 */
package welmevia.shared.predicate;

import java.util.HashMap;
import java.util.Map;

/***********************************************************************************************************************
 *
 * MAP REPOSITORY
 *
 **********************************************************************************************************************/

/**
 * Generic map based repository
 */
public class MapRepository<K,E> extends AbstractRepository<K,E> {

    private final Map<K,E> map;

    public MapRepository(Class<E> entryType) {
        this(entryType, new HashMap<K, E>());
    }

    public MapRepository(Class<E> entryType, int initialSize) {
        this(entryType, new HashMap<K, E>(initialSize));
    }

    /**
     * The given map is stored, not copied, so changes made directly to it show up in lookups.
     */
    public MapRepository(Class<E> entryType, Map<K,E> map) {
        super(entryType);
        this.map = map;
    }

    @Override
    public E put(K key, E entry) {
        // Returns the entry previously stored under the key, or null if there was none.
        return map.put(key, entry);
    }

    @Override
    public E lookup(K key) throws Exception {
        return map.get(key);
    }
}
