package welmevia.shared.collection;

import java.util.Iterator;

public class CompositeIterator<T> implements Iterator<T> {

    private final Iterable<T>[] iterables;
    private Iterator<T> itcurr;
    private int pos = 0;

    public CompositeIterator(Iterable<T>... iterables) {
        this.iterables = iterables;
        nextIterator();
    }

    @Override
    public boolean hasNext() {
        return itcurr != null && itcurr.hasNext();
    }

    @Override
    public T next() {
        if (itcurr == null) {
            throw new IndexOutOfBoundsException("Beyond End");
        }
        T next = itcurr.next();
        // Switching as soon as one iterator is exhausted keeps hasNext accurate without looking
        // ahead at the others.
        if (!itcurr.hasNext()) {
            nextIterator();
        }
        return next;
    }

    /**
     * Empty iterables are skipped so that hasNext on the current iterator means more items. If
     * every iterable is empty, the last empty iterator stays current.
     */
    private void nextIterator() {
        while (iterables.length > pos) {
            itcurr = iterables[pos++].iterator();
            if (itcurr.hasNext()) {
                break;
            }
        }
    }

    @Override
    public void remove() {
        if (itcurr == null) {
            throw new IndexOutOfBoundsException("Beyond End");
        }
        itcurr.remove();
    }
}
