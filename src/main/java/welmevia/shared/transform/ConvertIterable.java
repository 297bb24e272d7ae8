/*
 * Presents an Iterable whose elements are converted lazily: each call to iterator wraps a fresh
 * iterator of the underlying iterable in a ConvertIterator with the same converter.
 */
package welmevia.shared.transform;

import java.util.Iterator;

public class ConvertIterable<I, R> implements Iterable<R> {

    private final Iterable<I> itable;
    private final Converter<I, R> converter;

    public ConvertIterable(Iterable<I> itable, Converter<I, R> converter) {
        this.itable = itable;
        this.converter = converter;
    }

    @Override
    public Iterator<R> iterator() {
        return new ConvertIterator<I, R>(itable.iterator(), converter);
    }
}
