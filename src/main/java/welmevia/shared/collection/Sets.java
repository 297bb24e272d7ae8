/*
 * Static factories for sets: fixed immutable ones, insertion-ordered copies of items, arrays and
 * iterables, every constant of an enum, and new empty hash, tree or linked sets.
 */
package welmevia.shared.collection;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

public class Sets {
    /**
     * A null item yields the immutable empty set, and anything else yields an immutable
     * one-element set; a call with one argument picks this overload over the varargs one.
     */
    public static <T> Set<T> set(T item) {
        if (item == null) {
            return Collections.emptySet();
        }
        return Collections.singleton(item);
    }

    @SuppressWarnings("unchecked")
    public static <T> Set<T> set(T... items) {
        // Duplicates collapse to their first occurrence and order of first appearance is kept, so
        // set(b, a, b) iterates b, a.
        return new LinkedHashSet<T>(Arrays.asList(items));
    }

    public static <T extends Enum> Set<T> set(Class<T> enumType) {
        return EnumSet.allOf(enumType);
    }

    @SuppressWarnings("unchecked")
    public static <T> Set<T> empty() {
        return Collections.emptySet();
    }

    public static <T> Set<T> hash() {
        return new HashSet<T>();
    }

    public static <T> Set<T> tree() {
        return new TreeSet<T>();
    }

    public static <T> Set<T> hash(int initSize) {
        return new HashSet<T>(initSize);
    }

    public static <T> Set<T> linkedHash() {
        return new LinkedHashSet<T>();
    }

    public static <T> Set<T> linkedHash(Collection<T> coll) {
        return new LinkedHashSet<T>(coll);
    }

    public static <T> Set<T> linkedHash(Iterable<T> itable) {
        LinkedHashSet<T> set = new LinkedHashSet<T>();
        for (T item : itable) {
            set.add(item);
        }
        return set;
    }

    public static <T> Set<T> linkedHash(T[] arr) {
        // Arrays.asList gives a List, so this call resolves to the Collection overload rather than
        // the Iterable one.
        return linkedHash(Arrays.asList(arr));
    }
}
