/*
 * Chains the chunks returned by repeated generate() calls into one iterator, skipping empty chunks
 * and ending at the first null.
 */
package welmevia.shared.collection;

import java.util.Iterator;

/**
 * The generate() method will return a chunk of values on each call.
 * null will signify the end
 *
 * Reading and hasNext() methods are NOT thread safe.
 */
@SuppressWarnings("UnusedDeclaration")
public abstract class GeneratedIterable<T> implements Iterable<T> {
    protected abstract Iterable<T> generate();

    @Override
    public Iterator<T> iterator() {
        return new GeneratorIterator();
    }

    private class GeneratorIterator implements Iterator<T> {
        private Iterator<T> it;

        /**
         * The first chunk is requested as soon as iterator() is called, before any hasNext, and
         * every iterator draws its chunks from the same generate().
         */
        private GeneratorIterator() {
            Iterable<T> itable = generate();
            it = itable != null ? itable.iterator() : null;
        }

        @Override
        public boolean hasNext() {
            if (it == null) {
                return false;
            }

            // Loops because a chunk may be empty; once generate() returns null, the iterator stays
            // finished without calling it again.
            while (!it.hasNext()) {
                Iterable<T> itable = generate();

                if (itable == null) {
                    it = null;
                    return false;
                }

                it = itable.iterator();
            }

            return true;
        }

        @Override
        public T next() {
            if (!hasNext()) {
                // Past the end this throws IndexOutOfBoundsException rather than
                // NoSuchElementException.
                throw new IndexOutOfBoundsException("Beyond end");
            }
            return it.next();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
