package welmevia.shared.collection;

import java.util.Iterator;

/**
 * Iterates a source iterator, converting each element through fromSource as it is reached.
 * remove goes to the source.
 */
public abstract class IteratorAdaptor<S, D> implements Iterator<D> {
    private final Iterator<S> iterator;

    protected IteratorAdaptor(Iterator<S> iterator) {
        this.iterator = iterator;
    }

    public abstract D fromSource(S source);

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public D next() {
        return fromSource(iterator.next());
    }

    @Override
    public void remove() {
        iterator.remove();
    }
}
