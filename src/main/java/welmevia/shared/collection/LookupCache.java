/*
 * Size-limited cache in front of a Lookup. Single and batch lookups first read an
 * insertion-ordered map keyed by toCacheKey, and only misses reach the wrapped lookup, whose
 * results are then stored. The map drops its eldest entry once it grows past the limit. Reads,
 * writes and every invalidate method all go through toCacheKey, so a subclass that overrides it
 * keeps them in agreement.
 */
package welmevia.shared.collection;

import welmevia.shared.predicate.AbstractLookup;
import welmevia.shared.predicate.Lookup;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Size-limited cache in front of a {@link Lookup}.
 */
public class LookupCache<K, E> extends AbstractLookup<K, E> implements Serializable {
  private final Class<E> elementType;
  private final Lookup<K, E> lookup;
  private final Map<Object, E> cache;


  public LookupCache(int cacheMaxSize, Class<E> elementType, Lookup<K, E> lookup) {
    super(elementType);
    this.elementType = elementType;
    this.lookup = lookup;
    // Insertion order is the default, so the eldest entry is the first one inserted, not the least
    // recently read, and a cache get does not reorder entries. removeEldestEntry runs after each
    // put: with a limit of 2, putting a third key evicts the first.
    this.cache = new LinkedHashMap<Object, E>(cacheMaxSize, 1.2f) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<Object, E> eldest) {
        return size() > cacheMaxSize;
      }
    };
  }

  protected Object toCacheKey(K key) {
    return key;
  }

  @Override
  final public E lookup(K key) throws Exception {
    Object cacheKey = toCacheKey(key);
    E entity = cache.get(cacheKey);
    // A null result is stored as well, but a stored null looks the same as a miss, so such keys
    // reach the wrapped lookup again on every call.
    if (entity == null) {
      entity = lookup.lookup(key);
      cache.put(cacheKey, entity);
    }
    return entity;
  }

  @Override
  final protected E[] _lookup(Collection<? extends K> keys) throws Exception {
    if (keys == null) {
      return ArrayUtil.newArray(elementType, 0);
    }
    E[] elements = ArrayUtil.newArray(elementType, keys.size());
    PairList<K, Integer> keysToLookup = new PairList<>(keys.size());
    // pos is each key's index in input order, so every result lands in the array slot that matches
    // its key.
    int pos = -1; // used to generate target index
    for (K key : keys) {
      Object cacheKey = toCacheKey(key);
      pos++;
      E element = cache.get(cacheKey);
      if (element != null) {
        elements[pos] = element;
      } else {
        keysToLookup.add(key, pos);
      }
    }
    if (!keysToLookup.isEmpty()) {
      // Only the misses are sent, in the order they were collected. The i-th returned element is
      // matched to the i-th pair, so the wrapped lookup must return one result per key, in key
      // order.
      List<E> newElements = lookup.lookup(keysToLookup.listFirst());
      int i = -1;
      for (E element : newElements) {
        i++;
        Pair<K, Integer> pair = keysToLookup.get(i);
        Object cacheKey = toCacheKey(pair.getFirst());
        cache.put(cacheKey, element);
        elements[pair.getSecond()] = element;
      }
    }
    return elements;
  }

  /**
   * Drop entire cache
   */
  public void invalidate() {
    cache.clear();
  }

  public void invalidate(K key) {
    cache.remove(toCacheKey(key));
  }

  @SafeVarargs
  final public void invalidate(K... keys) {
    for (K k : keys) {
      this.invalidate(k);
    }
  }

  public void invalidate(Collection<? extends K> keys) {
    keys.forEach(this::invalidate);
  }

}
