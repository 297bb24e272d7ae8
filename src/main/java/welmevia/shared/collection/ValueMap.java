/*
 * Map that shows the same single value for every key: get, put and remove ignore the key, and
 * every method that would change the map leaves it as it is.
 */
package welmevia.shared.collection;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;

public class ValueMap<K, E> implements Map<K, E> {
    public static <K, E> ValueMap<K, E> fromValue(E value) {
        return new ValueMap<K, E>(value);
    }

    private final E value;

    public ValueMap(E value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.format("ValueMap(%s)", value);
    }

    public int size() {
        return 1;
    }

    public boolean isEmpty() {
        return false;
    }

    public boolean containsKey(Object key) {
        return true;
    }


    public boolean containsValue(Object value) {
        // Compares by identity, so an equal but distinct object does not count as contained.
        return this.value == value;
    }

    public E get(Object key) {
        return value;
    }

    public E put(K key, E value) {
        // Nothing is stored; the argument is handed back.
        return value;
    }

    public E remove(Object key) {
        return value;
    }

    public void putAll(Map<? extends K, ? extends E> m) {
    }

    public void clear() {
    }

    @NotNull
    public Set<K> keySet() {
        // Key and entry sets come back as new empty sets; only values carries the single value.
        return new TreeSet<K>();
    }

    @NotNull
    public Collection<E> values() {
        return Collections.singleton(value);
    }

    @NotNull
    public Set<Entry<K, E>> entrySet() {
        return new TreeSet<Entry<K, E>>();
    }
}
