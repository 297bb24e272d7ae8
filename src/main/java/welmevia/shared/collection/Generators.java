/*
 * Static factories that turn arrays, iterables and iterators into Generators; the Iterable
 * overload takes one iterator when called and wraps that.
 */
package welmevia.shared.collection;

import java.util.Iterator;

public class Generators {
    public static <T> Generator<T> wrap(T[] arr) {
        return new ArrayGenerator<>(arr);
    }

    public static <T> Generator<T> wrap(Iterable<T> itable) {
        return wrap(itable.iterator());
    }

    public static <T> Generator<T> wrap(Iterator<T> it) {
        return new IterateGenerator<>(it);
    }
}
