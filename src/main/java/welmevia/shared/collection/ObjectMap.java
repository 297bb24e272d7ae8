/*
 * Container that indexes each object under every type its class implements, optionally with a
 * label, and falls back to a parent container on a miss. put stores the item in keyToItem under
 * one label-and-type Key per type from ReflectUtil.getAllInterfaces, skipping Object, and also
 * appends it to a per-type list in typeToItems. Single reads use keyToItem and getAll uses the
 * per-type lists; both consult the fallback only when nothing is found locally. A KeyTuple label
 * is unwrapped to its key, and its type is checked on put.
 */
package welmevia.shared.collection;

import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.util.StringUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Type based map holding objects as values. Variously called a heterogeneous type safe object container, Ambiguity Map etc.
 * There is no direct way to remove.
 */
public class ObjectMap {
  /**
   * Consulted by get and getAll when this container has nothing for the requested key or type. A
   * chain of fallbacks is walked recursively.
   */
  private final ObjectMap fallback;

  public ObjectMap() {
    this(10);
  }

  public ObjectMap(int size) {
    this(null, size);
  }

  public ObjectMap(@Nullable ObjectMap fallback) {
    this(fallback, 10);
  }

  public ObjectMap(@Nullable ObjectMap fallback, int size) {
    this.fallback = fallback;
    this.keyToItem = new HashMap<>(size);
  }

  private final HashMap<Key, Object> keyToItem;

  /**
   * Uses exact class equality, so a subclass of KeyTuple is treated as an ordinary label and is
   * not unwrapped.
   */
  private static boolean isKey(Object label) {
    return label != null && label.getClass().equals(KeyTuple.class);
  }

  /**
   * Holds every item put for a type, across all labels, in insertion order. A later put with the
   * same Key replaces the item in keyToItem, but both items stay in this list.
   */
  private final HashMap<Class, List<Object>> typeToItems = new HashMap<>(10);

  /**
   * Semi-human readable representation of name mapped to a type mapped to a data (if primitive)
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder("{");
    boolean first = true;
    for (Object pair : keyToItem.entrySet()) {
      Map.Entry entry = (Map.Entry) pair;
      Key key = (Key) entry.getKey();
      Object item = entry.getValue();
      if (!first) {
        builder.append(", ");
      }
      // Unlabelled entries print only the type name and the item. Labelled entries print the
      // label's debug text and a slash first.
      if (key.label != null) {
        builder.append(StringUtil.toStringDebug(key.label)).append("/");
      }
      builder.append(key.type.getSimpleName());
      builder.append(":");
      builder.append(item);
      first = false;
    }
    builder.append("}");
    if (fallback != null) {
      // The fallback chain is appended after a > sign, recursively.
      builder.append(">").append(fallback);
    }
    return builder.toString();
  }

  public void put(Object item) {
    put((Object) null, item);
  }

  public void put(Object label, Object item) {
    // Null items are ignored, so put cannot be used to clear an entry.
    if (item == null) {
      return;
    }
    if (isKey(label)) {
      KeyTuple tuple = (KeyTuple) label;
      label = tuple.getKey();
      if (!tuple.getType().isInstance(item)) {
        throw new IllegalArgumentException("Wrong Type for key:" + tuple + " item:" + StringUtil.toStringDebug(item));
      }
    }
    // The item is registered once for each type returned for its class, so it can be read back by
    // any of those types under the same label.
    for (Class type : ReflectUtil.getAllInterfaces(item.getClass())) { // exclude Object
      if (!Object.class.equals(type)) {
        Key key = new Key(label, type);

        keyToItem.put(key, item);
        List<Object> list = typeToItems.get(type);
        if (list == null) {
          list = new LinkedList();
          typeToItems.put(type, list);
        }
        list.add(item);
      }
    }
  }

  /**
   * Although the KeyTuple is separate, it's matched by key and type of the tuple.
   */
  public <T> void put(KeyTuple<T> tuple, T instance) {
    put((Object) tuple, instance);
  }

  public void putAll(Object... items) {
    for (Object item : items) {
      put(item);
    }
  }

  public <T> T get(Class<T> type) {
    return get(null, type);
  }

  public <T> T get(Object label, Class<T> type) {
    if (isKey(label)) {
      label = ((KeyTuple) label).getKey();
    }
    Key key = new Key(label, type);
    // The match is exact on label and type, so a type that was not registered for the item misses
    // even if the item is assignable to it.
    T item = (T) keyToItem.get(key);
    if (item != null) {
      return item;
    }
    // The fallback receives the already unwrapped label, and it is asked only when the local entry
    // is missing.
    if (fallback != null) {
      return fallback.get(label, type);
    }
    return null;
  }

  public <T> T get(KeyTuple<T> tuple) {
    return get(tuple.getKey(), tuple.getType());
  }

  @NotNull
  public <T> T require(Class<T> type) {
    return require(null, type);
  }

  @NotNull
  public <T> T require(Object label, Class<T> type) {
    T item = get(label, type);
    if (item == null) {
      String message;
      if (label == null) {
        message = String.format("%s required, not found", type.getSimpleName());
      } else {
        message = String.format("%s/%s required, not found", StringUtil.toStringDebug(label), type.getSimpleName());
      }
      throw new IllegalArgumentException(message);
    }
    return item;
  }

  @NotNull
  public <T> T require(KeyTuple<T> tuple) {
    return require(tuple.getKey(), tuple.getType());
  }

  public <T> T getOrDefault(T def) {
    // The lookup type is def's runtime class, not T, so a subclass default looks under that
    // subclass. def must not be null.
    T item = (T) get(def.getClass());
    if (item == null) {
      return def;
    }
    return item;
  }

  public <T> T getOrDefault(Object label, T def) {
    T item = (T) get(label, def.getClass());
    if (item == null) {
      return def;
    }
    return item;
  }

  public <T> T getOrDefault(KeyTuple<T> tuple, T def) {
    T item = get(tuple);
    if (item == null) {
      return def;
    }
    return item;
  }

  /**
   * Get all items assignable to a class
   */
  public <T> List<T> getAll(Class<T> type) {
    // Local items for a type fully hide the fallback's items; the two lists are not merged. When
    // items are found locally, the internal list itself is returned, so changes to it alter this
    // container.
    List items = typeToItems.get(type);
    if (items == null) {
      if (fallback == null) {
        items = Collections.emptyList();
      } else {
        items = fallback.getAll(type);
      }
    }
    return (List<T>) items;
  }

  /**
   * Equality and hash combine label and type, with null accepted as a label, so the same item
   * under different labels or types takes separate entries.
   */
  private static class Key {
    final Object label;
    final Class type;

    private Key(Object label, Class type) {
      this.label = label;
      this.type = type;
      // type must not be null because equals and hashCode dereference it.
      if (type == null) {
        throw new NullPointerException("Class is null");
      }
    }

    @Override
    public String toString() {
      if (label == null) {
        return String.format("<%s>", type.getSimpleName());
      }
      return String.format("%s:<%s>", StringUtil.toStringDebug(label), type.getSimpleName());
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      Key key = (Key) o;

      if (label != null ? !label.equals(key.label) : key.label != null) return false;
      if (!type.equals(key.type)) return false;
      return true;
    }

    @Override
    public int hashCode() {
      int result = label != null ? label.hashCode() : 0;
      result = 31 * result + type.hashCode();
      return result;
    }
  }
}
