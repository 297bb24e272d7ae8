package welmevia.shared.collection;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;

/**
 * Provider of Maps
 */
public class Maps {

  /**
   * Map from a sequence
   */
  public static <K, E> void put(Map<K, E> map, Object... pairs) {
    // An odd count is rejected before any put, so the map is left unchanged.
    if (pairs.length % 2 > 0) {
      throw new IllegalArgumentException("Must be in pairs");
    }
    for (int i = 0; i + 1 < pairs.length; i += 2) {
      // The casts are unchecked; a key or value of the wrong type shows up only when it is used.
      map.put((K) pairs[i], (E) pairs[i + 1]);
    }
  }

  /**
   * Map from a sequence
   */
  public static <K, E> HashMap<K, E> hash(Object... pairs) {
    // A single Integer argument is taken as the initial capacity, not as a key, so the result is
    // empty.
    if (pairs.length == 1 && pairs[0] instanceof Integer) {
      return new HashMap<>(((Integer) pairs[0]));
    }
    // Capacity is the pair count, e.g. 6 arguments give a capacity of 3.
    HashMap<K, E> map = new HashMap<>(pairs.length / 2);
    put(map, pairs);
    return map;
  }


  /**
   * Map representing a single value
   */
  public static <K, E> Map<K, E> value(E value) {
    return ValueMap.fromValue(value);
  }

  /**
   * Map from a sequence
   */
  public static <K, E> LinkedHashMap<K, E> linkedHash(Object... pairs) {
    if (pairs.length == 1 && pairs[0] instanceof Integer) {
      // A single Integer argument is taken as the initial capacity, not as a key.
      return new LinkedHashMap<>(((Integer) pairs[0]));
    }
    LinkedHashMap<K, E> map = new LinkedHashMap<>(pairs.length / 2);
    put(map, pairs);
    return map;
  }

  @NotNull
  /**
   * Simple limited size map, dropping the eldest entry when over size limit.
   */
  public static <K, E> HashMap<K, E> sizeLimitedMap(int maxSize) {
    // Evicts in insertion order, so exceeding maxSize drops the first key inserted, not the least
    // used one. It is declared as HashMap, which LinkedHashMap extends.
    HashMap<K, E> map = new LinkedHashMap<K, E>() {
      @Override
      protected boolean removeEldestEntry(Map.Entry eldest) {
        return size() > maxSize;
      }
    };
    return map;
  }

  /**
   * Map from a sequence
   */
  public static <K, E> TreeMap<K, E> tree(Object... pairs) {
    // Keys must be mutually comparable, otherwise put throws ClassCastException.
    TreeMap<K, E> map = new TreeMap<>();
    put(map, pairs);
    return map;
  }

  public static <E> TreeMap<String, E> caseInsensitive(Object... pairs) {
    TreeMap<String, E> map = new CaseInsensitiveTreeMap<>();
    put(map, pairs);
    return map;
  }

  public static <K, E> Map<K, E> map(Object... pairs) {
    // The result is sorted by key, because it is a TreeMap.
    return tree(pairs);
  }

  /**
   * Either the object is null or the map is null or size 0
   */
  public static boolean isEmpty(Map map) {
    return map == null || map.isEmpty();
  }

  public static <K, E> Map<K, E> empty() {
    return Collections.emptyMap();
  }

  /**
   * Useful when joining across two maps and allowing updates to one. The target is the new items and current is what will fill any gaps.
   */
  public static <K, E> Map<K, E> wrap(Map<K, E> map) {
    // Writes go to the new HashMap; the given map is never modified through the result.
    Map<K, E> outer = new HashMap<>();
    return new MapChain<>(outer, map);
  }

  /**
   * Insert the element to enable this element to be returned
   */
  public static <K, E> E putToValue(Map<K, E> map, K key, E element) {
    map.put(key, element);
    return element;
  }

  /**
   * Insert the key to enable this element to be returned
   */
  public static <K, E> K putToKey(Map<K, E> map, K key, E element) {
    map.put(key, element);
    return key;
  }

  /**
   * If item is null then it will clear the key. If the map is null it may remain so if item is null.
   */
  public static <K, E> Map<K, E> putOrClear(Map<K, E> map, K key, E element) {
    // Returns null once the last key is removed, and a new map when none was given, so callers
    // must keep the returned map.
    if (element == null) {
      if (map != null) {
        map.remove(key);
        if (map.isEmpty()) {
          map = null;
        }
      }
    } else {
      if (map == null) {
        map = new HashMap<>();
      }
      map.put(key, element);
    }
    return map;
  }
}
