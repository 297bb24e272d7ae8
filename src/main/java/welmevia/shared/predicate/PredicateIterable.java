/*
 * Lazy filtered view of an Iterable. Each iterator reads the source one matching element ahead, so
 * the predicate runs before the caller asks for that element.
 */
package welmevia.shared.predicate;

import java.util.Iterator;

public class PredicateIterable<T> implements Iterable<T> {

    private final Iterable<T> iterable;
    private final Predicate<? super T> predicate;

    public PredicateIterable(Iterable<T> iterable, Predicate<? super T> predicate) {
        this.iterable = iterable;
        this.predicate = predicate;
    }

    @Override
    public Iterator<T> iterator() {
        return new PredicateIterator(iterable.iterator());
    }


    public class PredicateIterator implements Iterator<T> {

        private final Iterator<T> iterator;

        private boolean hasValue = false;
        private T next;

        public PredicateIterator(Iterator<T> iterator) {
            this.iterator = iterator;
            // Primes the look-ahead. The initial null returned here is discarded, and hasValue
            // records whether any element matched.
            next();
        }

        @Override
        public boolean hasNext() {
            return hasValue;
        }

        @Override
        public T next() {
            // Returns the match found last time, then moves on to the next one. With [1, 2, 3] and
            // an even test, priming finds 2; this call returns 2, reads 3, finds no match and
            // clears hasValue.
            T lastNext = next;
            hasValue = false;
            while (iterator.hasNext()) {
                next = iterator.next();
                if (predicate.matches(next)) {
                    hasValue = true;
                    break;
                }
            }

            return lastNext;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("No remove");
        }
    }


}
