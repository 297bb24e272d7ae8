/*
 * Static helpers that let any value be looped over: arrays, Iterables and single objects all
 * become Iterables, and null becomes an empty one. SingleValue instances are treated as one item
 * even when they implement Iterable, in both isIterable and iterate.
 */
package welmevia.shared.collection;

import welmevia.shared.util.SingleValue;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

public final class Iterables {

    public static boolean isIterable(Object obj) {
        if (obj==null) return false;
        // && binds tighter than ||, so arrays count as iterable regardless of the SingleValue
        // test.
        return obj instanceof Iterable && !(obj instanceof SingleValue) || obj.getClass().isArray();
    }

    /**
     * The array itself when it holds objects, else a copy with each primitive element boxed.
     */
    public static Object[] toObjectArray(Object array) {
        if (array instanceof Object[]) {
            return (Object[]) array;
        }
        // Requires an array: Array.getLength throws IllegalArgumentException for any other object.
        Object[] items = new Object[Array.getLength(array)];
        for (int i = 0; i < items.length; i++) items[i] = Array.get(array, i);
        return items;
    }

    /**
     * Takes any item and returns an iterateble for looping over the collection
     */
    public static <T> Iterable<T> iterate(Object obj) {
        if (obj==null) return empty();
        // Object arrays are viewed through Arrays.asList, which is backed by the array; primitive
        // arrays go through the boxed copy.
        if (obj instanceof Object[]) return Arrays.asList((T[])obj);
        if (obj.getClass().isArray()) return Arrays.asList((T[]) toObjectArray(obj));
        if (obj instanceof SingleValue) return singleton((T)obj);
        if (obj instanceof Iterable) return (Iterable<T>)obj;
        return singleton((T)obj);
    }


    public static class Singleton<T> implements Iterable<T> {

        private final T item;

        public Singleton(T item) {
            this.item = item;
        }

        @NotNull
        @Override
        public Iterator<T> iterator() {
            return Iterators.singleton(item);
        }
    }

    public static class Empty<T> implements Iterable<T> {

        @NotNull
        @Override
        public Iterator<T> iterator() {
            return Iterators.empty();
        }
    }

    /**
     * One shared raw instance; empty() casts it to any element type, which works because it never
     * yields an element.
     */
    public static final Iterable EMPTY = new Iterables.Empty();

    @NotNull
    public static <T> Iterable<T> singleton(T item) {
        return new Singleton<T>(item);
    }

    @NotNull
    public static <T> Iterable<T> empty() {
        return (Iterable<T>)EMPTY;
    }
}
