package welmevia.shared.collection;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates the values of a generator until it returns null. hasNext reads one value ahead.
 */
public class GeneratorIterator<T> implements Iterator<T> {
    private final Generator<T> generator;
    private T next;

    public GeneratorIterator(Generator<T> generator) {
        this.generator = generator;
    }

    @Override
    public boolean hasNext() {
        if (next == null) {
            next = generator.next();
        }
        return next != null;
    }

    @Override
    public T next() {
        if (!hasNext()) throw new NoSuchElementException();
        T value = next;
        next = null;
        return value;
    }
}
