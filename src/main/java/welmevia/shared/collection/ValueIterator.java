/*
 * done starts true for a null value, so hasNext is false and next throws at once; otherwise the
 * one value is handed out and the field is cleared.
 */
package welmevia.shared.collection;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Yields a single value once; a null value yields nothing.
 */
public class ValueIterator<T> implements Iterator<T> {
    private T value;
    private boolean done;

    public ValueIterator(T value) {
        this.value = value;
        this.done = value == null;
    }

    @Override
    public boolean hasNext() {
        return !done;
    }

    @Override
    public T next() {
        if (done) throw new NoSuchElementException();
        done = true;
        T result = value;
        value = null;
        return result;
    }
}
