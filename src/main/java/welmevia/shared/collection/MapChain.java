/*
 * Map view over two maps. Reads look in the primary map and fall back to the secondary, while put,
 * remove, putAll and clear touch only the primary, so the secondary is never changed through this
 * view. keySet, values and entrySet build new collections on each call rather than returning live
 * views.
 */
package welmevia.shared.collection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Combines two maps. Reads fall back to the secondary map; writes and removals only affect the primary map.
 */
public class MapChain<K, E> implements Map<K, E> {
  private Map<K, E> primary;
  private Map<K, E> secondary;

  public MapChain(Map<K, E> primary, Map<K, E> secondary) {
    this.primary = primary;
    this.secondary = secondary;
  }

  @Override
  public int size() {
    // Counts distinct keys across both maps, so a key present in both counts once. The union is
    // rebuilt on every call.
    return keySet().size();
  }

  @Override
  public boolean isEmpty() {
    return primary.isEmpty() && secondary.isEmpty();
  }

  @Override
  public boolean containsKey(Object key) {
    return primary.containsKey(key) || secondary.containsKey(key);
  }

  @Override
  public boolean containsValue(Object value) {
    return primary.containsValue(value) || secondary.containsValue(value);
  }

  @Override
  public E get(Object key) {
    E value = primary.get(key);
    // containsKey tells a key mapped to null in the primary apart from an absent key, so a primary
    // null hides the secondary's value.
    if (value == null && !primary.containsKey(key)) {
      value = secondary.get(key);
    }
    return value;
  }

  @Override
  public E put(K key, E value) {
    return primary.put(key, value);
  }

  @Override
  public E remove(Object key) {
    return primary.remove(key);
  }

  @Override
  public void putAll(Map<? extends K, ? extends E> map) {
    primary.putAll(map);
  }

  @Override
  public void clear() {
    primary.clear();
  }

  @Override
  public Set<K> keySet() {
    Set<K> keys = new HashSet<>(secondary.keySet());
    keys.addAll(primary.keySet());
    return keys;
  }

  @Override
  public Collection<E> values() {
    Set<K> keys = keySet();
    List<E> values = new ArrayList<>(keys.size());
    for (K key : keys) {
      E value = get(key);
      values.add(value);
    }
    return values;
  }

  @Override
  public Set<Entry<K, E>> entrySet() {
    // Secondary entries are kept only where the primary lacks the key, so each key appears once,
    // with the value that get would return.
    Set<Entry<K, E>> set = new LinkedHashSet<>();
    for (Entry<K, E> entry : secondary.entrySet()) {
      if (!primary.containsKey(entry.getKey())) {
        set.add(entry);
      }
    }
    set.addAll(primary.entrySet());
    return set;
  }
}
