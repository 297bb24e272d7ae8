/*
 * Adapts a String-keyed Map to the SMap interface, forwarding reads, writes and removals to the
 * wrapped map itself. Typed reads go through ReflectUtil.cast, and require builds on them to
 * reject missing values.
 */
package welmevia.shared.collection;

import welmevia.shared.reflect.CastException;
import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.transform.TransformException;

import java.util.Collection;
import java.util.Map;

public class MapSMap implements SMap {
  /**
   * Held as a raw Map, so put accepts any Object value whatever value type the map was declared
   * with.
   */
  private final Map map;

  public MapSMap(Map<String, ?> map) {
    this.map = map;
  }

  public Object get(String key) {
    return map.get(key);
  }

  @Override
  public Object getRaw(String key) {
    return get(key);
  }

  public Object remove(String key) {
    return map.remove(key);
  }

  @Override
  public void put(String key, Object value) {
    map.put(key, value);
  }

  @Override
  public <T> T get(String key, Class<T> type) throws TransformException {
    Object value = map.get(key);
    try {
      return ReflectUtil.cast(value, type);
    } catch (CastException e) {
      throw new TransformException(e.getMessage());
    }
  }

  @Override
  public <T> T require(String name, Class<T> type) throws TransformException {
    T item = get(name, type);
    // An absent key and a key mapped to null both fail here, with IllegalArgumentException rather
    // than TransformException.
    if (item == null) {
      throw new IllegalArgumentException(String.format("%s required but not found", name));
    }
    return item;
  }

  @Override
  public boolean hasKey(String name) {
    return map.containsKey(name);
  }

  @Override
  public Collection<String> getKeys() {
    return map.keySet();
  }

  @Override
  public boolean isEmpty() {
    return map.isEmpty();
  }

  @Override
  public int size() {
    return map.size();
  }
}
