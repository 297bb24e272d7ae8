/*
 * Ordered list of sort terms, each a field name with a reverse flag. Adding a field replaces any
 * earlier term for that field and puts the new term first, so the most recently added field leads
 * the iteration.
 */
package welmevia.shared.collection;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

public class SortSet implements Iterable<SortSet.Term>, Serializable {
    public static class Term implements Serializable {
        public final String field;
        public final boolean reverse;

        public Term(String field, boolean reverse) {
            this.field = field;
            this.reverse = reverse;
        }

        public String toString() {
            if (reverse) {
                // A reversed term prints with a leading minus, so the whole set prints like [-a,
                // b].
                return "-" + field;
            }
            return field;
        }
    }

    private LinkedList<Term> terms = new LinkedList<Term>();

    public void addAll(SortSet set) {
        // Appends the other set's terms in their order after the current ones, without dropping
        // fields already present.
        this.terms.addAll(set.terms);
    }

    public void add(String field) {
        add(new Term(field, false));
    }

    public void addReversed(String field) {
        add(new Term(field, true));
    }

    private void add(Term term) {
        remove(term.field);
        // push inserts at the head, so add a, add b, addReversed a leaves -a, b.
        terms.push(term);
    }

    public void remove(String field) {
        Iterator<Term> termIt = terms.iterator();
        while (termIt.hasNext()) {
            Term next = termIt.next();
            if (next.field.equals(field)) {
                termIt.remove();
            }
        }
    }

    public void reset() {
        terms.clear();
    }

    public boolean isEmpty() {
        return terms.isEmpty();
    }

    @Override
    public String toString() {
        return terms.toString();
    }

    public int size() {
        return terms.size();
    }

    public Iterator<Term> iterator() {
        return terms.iterator();
    }
}
