/*
 * Backs a BasicMap with a ConcurrentHashMap and hands out its entries as Pair objects through an
 * adapted entry-set iterator. Writes go through CollectionUtil.putIfAbsent, so a key keeps its
 * first value until it is removed or the map is cleared.
 */
package welmevia.shared.collection;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ConcurrentHashBMap<K, V> implements BasicMap<K, V> {

    private final ConcurrentMap<K, V> map;

    public ConcurrentHashBMap() {
        this.map = new ConcurrentHashMap<K, V>();
    }

    public ConcurrentHashBMap(int size) {
        this.map = new ConcurrentHashMap<K, V>(size);
    }

    @Override
    public Iterator<Pair<K, V>> iterator() {
        // Each entry becomes a Pair only as it is read, so iteration follows ConcurrentHashMap's
        // weakly consistent view and may or may not see concurrent changes.
        return new IteratorAdaptor<Map.Entry<K, V>, Pair<K, V>>(this.map.entrySet().iterator()) {
            @Override
            public Pair<K, V> fromSource(Map.Entry<K, V> source) {
                return Pair.newInstance(source.getKey(), source.getValue());
            }
        };
    }

    @Override
    public V put(K key, V value) {
        // Never overwrites: the Result built by putIfAbsentSuccess holds the new value when the
        // key was absent, otherwise the value already stored.
        return CollectionUtil.putIfAbsent(this.map, key, value);
    }

    @Override
    public V get(K key) {
        return this.map.get(key);
    }

    @Override
    public void remove(K key) {
        this.map.remove(key);
    }

    @Override
    public void clear() {
        this.map.clear();
    }

}
