/*
 * Adapts arrays, collections and plain iterables to Generatable, whose generators walk the
 * source's iterator.
 */
package welmevia.shared.collection;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

public class Generatables {
    /**
     * Arrays.asList wraps the array without copying, so later writes to the array show through.
     */
    public static <T> Generatable<T> fromArray(T[] values) {
        return new CollectionGeneratable<>(Arrays.asList(values));
    }

    public static <T> Generatable<T> fromCollection(Collection<T> collection) {
        return new CollectionGeneratable<>(collection);
    }

    public static <T> Generatable<T> fromIterable(Iterable<T> iterable) {
        return new IterableGeneratable<>(iterable);
    }

    /**
     * Size and emptiness come straight from the collection, and each generator() or iterator()
     * call starts a new pass.
     */
    public static class CollectionGeneratable<T> implements Generatable<T> {
        private final Collection<T> collection;

        public CollectionGeneratable(Collection<T> collection) {
            this.collection = collection;
        }

        @Override
        public boolean isEmpty() {
            return collection.isEmpty();
        }

        @Override
        public int size() {
            return collection.size();
        }

        @Override
        public Generator<T> generator() {
            return new IterateGenerator<>(collection.iterator());
        }

        @Override
        public Iterator<T> iterator() {
            return collection.iterator();
        }
    }

    /**
     * An iterable gives no count, so size reports -1 and isEmpty reports false even when there are
     * no elements; callers must iterate to find out.
     */
    public static class IterableGeneratable<T> implements Generatable<T> {
        private final Iterable<T> itable;

        public IterableGeneratable(Iterable<T> itable) {
            this.itable = itable;
        }

        @Override
        public boolean isEmpty() {
            // We don't know how big it is
            return false;
        }

        @Override
        public int size() {
            return -1;
        }

        @Override
        public Generator<T> generator() {
            return new IterateGenerator<>(itable.iterator());
        }

        @Override
        public Iterator<T> iterator() {
            return itable.iterator();
        }
    }
}
