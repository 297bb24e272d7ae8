/*
 * Lazily maps an Iterable of S to one of D: each iterator() call wraps a fresh source iterator in
 * an IteratorAdaptor whose fromSource forwards to this class's abstract fromSource.
 */
package welmevia.shared.collection;

import java.util.Iterator;

public abstract class IterableAdaptor<S,D> implements Iterable<D> {
    private final Iterable<S> iterable;

    protected IterableAdaptor(Iterable<S> iterable) {
        this.iterable = iterable;
    }

    public abstract D fromSource(S source);

    @Override
    public Iterator<D> iterator() {
        return new IteratorAdaptor<S, D>(iterable.iterator()) {
            @Override
            public D fromSource(S source) {
                return IterableAdaptor.this.fromSource(source);
            }
        };
    }
}
