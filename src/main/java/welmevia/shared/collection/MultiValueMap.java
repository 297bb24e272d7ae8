package welmevia.shared.collection;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Maps each key to a list of values, kept in the order they were put. Keys keep their insertion
 * order unless a backing map is given. The lists are live: changes to a list from getList show in
 * the map.
 */
public class MultiValueMap<K, V> {
    private final Map<K, List<V>> map;

    public MultiValueMap() {
        this(new LinkedHashMap<K, List<V>>());
    }

    public MultiValueMap(int initialCapacity) {
        this(new LinkedHashMap<K, List<V>>(initialCapacity));
    }

    public MultiValueMap(Map<K, List<V>> map) {
        this.map = map;
    }

    /**
     * Makes the list for a new key; subclasses may choose another list type.
     */
    public List<V> newList() {
        return new LinkedList<V>();
    }

    /**
     * Appends the value to the key's list.
     */
    public void put(K key, V value) {
        List<V> list = map.get(key);
        if (list == null) {
            list = newList();
            map.put(key, list);
        }
        list.add(value);
    }

    public void addLast(K key, V value) {
        put(key, value);
    }

    /**
     * Appends every value of the other map under its key.
     */
    public void putAll(MultiValueMap<? extends K, ? extends V> other) {
        for (Map.Entry<? extends K, ? extends List<? extends V>> entry : other.map.entrySet()) {
            for (V value : entry.getValue()) {
                put(entry.getKey(), value);
            }
        }
    }

    /**
     * The key's list, or an empty list when the key has none.
     */
    public List<V> getList(K key) {
        List<V> list = map.get(key);
        if (list == null) {
            return Collections.emptyList();
        }
        return list;
    }

    public Set<K> keySet() {
        return map.keySet();
    }

    public Collection<List<V>> valueList() {
        return map.values();
    }
}
