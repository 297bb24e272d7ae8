/*
 * Tree of nested HashMaps that stores values of one type under key paths. putAt walks, or creates,
 * intermediate maps for all keys but the last. Where a path passes through a key that already
 * holds a plain value, that value moves into a child map under the private SINGLE_VALUE marker, so
 * one node can hold both a value and children. get, getAll and the removals share getContainer to
 * reach the parent map of the last key. size is a running count kept by putAt, removeAt and
 * removeAll.
 */
package welmevia.shared.collection;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MapNode<T> {
  private final Class<T> type;

  private enum Key {
    SINGLE_VALUE
  }

  private final Map root = new HashMap();
  private int size;

  public MapNode(Class<T> type) {
    this.type = type;
  }

  /**
   * At least one key is needed, because the last key is read directly. That key's entry is either
   * the value itself or a child map whose SINGLE_VALUE entry holds the value.
   */
  public T get(Object... keys) {
    Map map = getContainer(keys);
    if (map == null) {
      return null;
    }
    Object obj = map.get(keys[keys.length - 1]);
    Object value;
    if (obj == null) {
      value = null;
    } else if (obj instanceof Map) {
      value = ((Map) obj).get(Key.SINGLE_VALUE);
    } else {
      value = obj;
    }
    if (value == null) {
      return null;
    }
    return type.cast(value);
  }

  public Collection<T> values() {
    return getAll();
  }

  public Collection<T> getAll(Object... keys) {
    Map map = getContainer(keys);
    if (map == null) {
      return Collections.emptySet();
    }
    // no keys means the whole tree
    Object node = keys.length == 0 ? map : map.get(keys[keys.length - 1]);
    List<T> values = new LinkedList<>();
    getValues(node, values);
    return values;
  }

  /**
   * Collects every value below the node, recursively.
   */
  private void getValues(Object obj, Collection<T> values) {
    if (obj == null) {
      return;
    }
    // The instance check comes before the Map check, so if T is itself a Map type, a stored value
    // is collected rather than descended into.
    if (type.isInstance(obj)) {
      values.add(type.cast(obj));
    } else if (obj instanceof Map) {
      Map map = (Map) obj;
      for (Object innerObj : map.values()) {
        getValues(innerObj, values);
      }
    }
  }

  /**
   * Walks every key but the last and returns the map that holds the last key. Returns null if a
   * step is missing or holds a plain value. With zero or one key it returns the root.
   */
  private Map getContainer(Object[] keys) {
    Map map = root;
    for (int i = 0; i + 1 < keys.length; i++) {
      Object key = keys[i];
      Object value = map.get(key);
      if (value == null || !(value instanceof Map)) {
        return null;
      }
      map = (Map) value;
    }
    return map;
  }

  public T removeAt(Object... keys) {
    Map map = getContainer(keys);
    if (map == null) {
      return null;
    }
    Object lastKey = keys[keys.length - 1];
    Object element = map.get(lastKey);
    Object value;
    if (element instanceof Map) {
      Map elementMap = (Map) element;
      // Only the node's own value is removed. If the node still has children, its map stays and
      // the children remain reachable.
      value = elementMap.remove(Key.SINGLE_VALUE);
      if (elementMap.isEmpty()) {
        map.remove(lastKey); // cleanup
      }
    } else {
      if (element != null) {
        map.remove(lastKey); // cleanup
      }
      value = element;
    }
    if (value == null) {
      return null;
    }
    size--;
    return type.cast(value);
  }

  public Collection<T> removeAll(Object... keys) {
    if (keys == null || keys.length == 0) {
      Collection<T> values = values();
      root.clear();
      size = 0;
      return values; // previous data
    }
    Map map = getContainer(keys);
    if (map == null) {
      return Collections.emptySet();
    }
    Object obj = map.remove(keys[keys.length - 1]);
    List<T> values = new LinkedList<>();
    getValues(obj, values);
    // size drops by the number of values found below the removed node, nested ones included.
    size -= values.size();
    return values;

  }

  /**
   * Example: putAt(v, "a", "b") when "a" already holds x. A new child map is created with x under
   * SINGLE_VALUE, it replaces x under "a", and v is then put under "b" in that child.
   */
  public T putAt(T value, Object... keys) {
    Map map = root;
    for (int i = 0; i + 1 < keys.length; i++) {
      Object key = keys[i];
      Object element = map.get(keys[i]);
      if (element == null) {
        Map child = new HashMap();
        map.put(key, child);
        map = child;
      } else if (element instanceof Map) {
        map = (Map) element;
      } else {
        Map child = new HashMap();
        child.put(Key.SINGLE_VALUE, element);
        map.put(key, child);
        map = child;
      }
    }
    Object lastKey = keys[keys.length - 1];
    Object lastValue = map.get(lastKey);
    // If the last key already has children, the value goes into that child map's SINGLE_VALUE
    // slot, and the previous occupant is returned.
    if (lastValue instanceof Map) {
      lastValue = ((Map) lastValue).put(Key.SINGLE_VALUE, value);
    } else {
      map.put(lastKey, value);
    }
    // size grows only when nothing was replaced. A replaced value is returned and the count stays
    // the same.
    if (lastValue == null) {
      size++;
      return null;
    }
    return type.cast(lastValue);
  }

  public boolean isEmpty() {
    return size == 0;
  }

  public int size() {
    return size;
  }
}
