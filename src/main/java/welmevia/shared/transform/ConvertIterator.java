/*
 * Adapts an iterator by running each element through a Converter as it is fetched, while hasNext
 * and remove go straight to the underlying iterator.
 */
package welmevia.shared.transform;

import welmevia.shared.util.WrappedException;

import java.util.Iterator;

public class ConvertIterator<I, R> implements Iterator<R> {

    private final Iterator<I> it;
    private final Converter<I, R> converter;

    public ConvertIterator(Iterable<I> it, Converter<I, R> converter) {
        this(it.iterator(), converter);
    }

    public ConvertIterator(Iterator<I> it, Converter<I, R> converter) {

        this.it = it;
        this.converter = converter;
    }

    public boolean hasNext() {
        return it.hasNext();
    }

    public R next() {
        try {
            // Iterator.next cannot declare the checked TransformException, so a failed conversion
            // is rethrown inside a WrappedException.
            return converter.fromSource(it.next());
        } catch (TransformException e) {
            throw new WrappedException(e);
        }
    }

    public void remove() {
        it.remove();
    }
}
