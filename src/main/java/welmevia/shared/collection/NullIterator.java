/*
 * Always reports no element, and next throws as the Iterator contract requires of an exhausted
 * iterator.
 */
package welmevia.shared.collection;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator over nothing.
 */
public class NullIterator<T> implements Iterator<T> {

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public T next() {
        throw new NoSuchElementException();
    }
}
