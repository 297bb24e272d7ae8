/*
 * Feeds a Generator from an Iterator and skips null elements, so next returns null only once the
 * iterator is exhausted; close is forwarded when the iterator is Closable.
 */
package welmevia.shared.collection;

import welmevia.shared.util.Closable;
import welmevia.shared.util.WrappedException;

import java.util.Iterator;

public class IterateGenerator<T> implements Generator<T> {
    private final Iterator<T> iterator;

    public IterateGenerator(Iterator<T> iterator) {
        this.iterator = iterator;
    }

    @Override
    public T next() throws WrappedException {
        while (iterator.hasNext()) {
            T value = iterator.next();
            if (value!=null) return value;
        }
        return null;
    }

    @Override
    public void close() {
        if (iterator instanceof Closable) ((Closable)iterator).close();
    }
}
