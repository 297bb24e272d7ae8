package welmevia.shared.collection;

import java.util.Iterator;

/**
 * Lets an iterator be used in a for loop. Every call to iterator() returns the same iterator, so
 * it can be walked once.
 */
public class IteratorIterable<T> implements Iterable<T> {
    private final Iterator<T> iterator;

    public IteratorIterable(Iterator<T> iterator) {
        this.iterator = iterator;
    }

    @Override
    public Iterator<T> iterator() {
        return iterator;
    }
}
