package welmevia.shared.collection;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map whose get builds the value for a missing key through getLazy and stores it. On a
 * ConcurrentMap two callers racing on one key get the same stored value.
 */
public abstract class LazyMap<K, V> extends AbstractMap<K, V> {
    private final Map<K, V> map;

    public LazyMap(int initialCapacity) {
        this(new HashMap<K, V>(initialCapacity));
    }

    public LazyMap(Map<K, V> map) {
        this.map = map;
    }

    /**
     * Builds the value for a key that has none yet.
     */
    public abstract V getLazy(K key);

    @Override
    @SuppressWarnings("unchecked")
    public V get(Object key) {
        V value = map.get(key);
        if (value == null) {
            value = CollectionUtil.putIfAbsent(map, (K) key, getLazy((K) key));
        }
        return value;
    }

    @Override
    public V put(K key, V value) {
        return map.put(key, value);
    }

    @Override
    public V remove(Object key) {
        return map.remove(key);
    }

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return map.entrySet();
    }
}
