package welmevia.shared.predicate;

import java.util.List;

/**
 * A ListLookup that caches the first result returned by delegate lookup
 */
public class CachedListLookup<K,E> implements ListLookup<K,E> {

    private final ListLookup<K, E> lookup;
    private volatile List<E> list = null;

    public CachedListLookup(ListLookup<K, E> lookup) {
        this.lookup = lookup;
    }

    @Override
    public List<E> lookupList(K key) throws Exception {
        if (list == null) list = lookup.lookupList(key);
        return list;
    }

    public void reset() {
        list = null;
    }
}
