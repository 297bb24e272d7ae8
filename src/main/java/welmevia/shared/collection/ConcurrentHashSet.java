/*
 * Adapts a concurrent key set to the AbstractSet contract: each overridden operation forwards
 * straight to the backing set, and the bulk methods inherited from AbstractSet, such as addAll,
 * build on these overrides.
 */
package welmevia.shared.collection;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A set safe for concurrent use, backed by a ConcurrentHashMap. Iteration does not throw on
 * concurrent changes.
 */
public class ConcurrentHashSet<E> extends AbstractSet<E> {
    private final Set<E> set;

    public ConcurrentHashSet() {
        // newKeySet is backed by a ConcurrentHashMap, which rejects null keys, so add(null) throws
        // NullPointerException.
        set = ConcurrentHashMap.newKeySet();
    }

    public ConcurrentHashSet(int initialCapacity) {
        set = ConcurrentHashMap.newKeySet(initialCapacity);
    }

    @Override
    public Iterator<E> iterator() {
        return set.iterator();
    }

    @Override
    public int size() {
        return set.size();
    }

    @Override
    public boolean contains(Object o) {
        return set.contains(o);
    }

    @Override
    public boolean add(E e) {
        return set.add(e);
    }

    @Override
    public boolean remove(Object o) {
        return set.remove(o);
    }

    @Override
    public void clear() {
        set.clear();
    }
}
