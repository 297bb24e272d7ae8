package welmevia.shared.collection;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A String-keyed map. Case-sensitive by default, keeping insertion order; made case-insensitive,
 * keys differing only in case share one entry and the first spelling is kept.
 */
public class StringMap<V> extends AbstractMap<String, V> {
    private Map<String, V> map = new LinkedHashMap<String, V>();

    /**
     * Switches the key matching; entries already held are kept.
     */
    public StringMap<V> setCaseInsensitive(boolean caseInsensitive) {
        Map<String, V> newMap = caseInsensitive
                ? new TreeMap<String, V>(String.CASE_INSENSITIVE_ORDER)
                : new LinkedHashMap<String, V>();
        newMap.putAll(map);
        map = newMap;
        return this;
    }

    @Override
    public V get(Object key) {
        return map.get(key);
    }

    @Override
    public V put(String key, V value) {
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
    public Set<Entry<String, V>> entrySet() {
        return map.entrySet();
    }
}
