/*
 * Overlays a writable first map on a second one. Reads look in first and then in second, while
 * put, remove, putAll and clear touch only first, so second is never changed through this class.
 * size, values and entrySet build a flattened HashMap on every call, in which entries from first
 * override those from second for shared keys.
 */
package welmevia.shared.collection;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class LayeredMap<K, E> implements Map<K, E> {

    /**
     * The top layer is a HashMap presized to the size of the base map; layerTreeMap uses a TreeMap
     * instead, which needs comparable keys.
     */
    public static <K, E> Map<K, E> layerHashMap(Map<K,E> second) {
        Map<K,E> first = new HashMap<K,E>(second.size());
        return new LayeredMap<K, E>(first, second);
    }

    public static <K, E> Map<K, E> layerTreeMap(Map<K, E> second) {
        Map<K,E> first = new TreeMap<K,E>();
        return new LayeredMap<K, E>(first, second);
    }

    private Map<K, E> first;
    private Map<K, E> second;

    public LayeredMap(Map<K, E> first, Map<K, E> second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public int size() {
        return values().size();
    }

    @Override
    public boolean isEmpty() {
        return first.isEmpty() && second.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return first.containsKey(key) || second.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return first.containsValue(value) || second.containsValue(value);
    }

    @Override
    public E get(Object key) {
        // A null from first, whether the key is absent or mapped to null, falls through to second.
        E item = first.get(key);
        if (item==null) {
            item = second.get(key);
        }
        return item;
    }

    @Override
    public E put(K key, E value) {
        return first.put(key, value);
    }

    @Override
    public E remove(Object key) {
        // Removes only from first; a key also held in second stays visible afterwards.
        return first.remove(key);
    }

    @Override
    public void putAll(Map<? extends K, ? extends E> t) {
        first.putAll(t);
    }

    @Override
    public void clear() {
        first.clear();
    }

    @Override
    public Set<K> keySet() {
        Set<K> keys = new HashSet<K>(first.keySet());
        keys.addAll(second.keySet());
        return keys;
    }

    @Override
    public Collection<E> values() {
        // values and entrySet come from a fresh flattened copy, so changes made through them reach
        // neither layer.
        return flatten().values();
    }

    @Override
    public Set<Entry<K, E>> entrySet() {
        return flatten().entrySet();
    }

    public Map<K,E> flatten() {
        Map<K, E> map = new HashMap<K, E>();
        map.putAll(second);
        map.putAll(first);
        return map;
    }


}
