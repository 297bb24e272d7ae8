/*
 * Accumulates the intersection of the collections passed to retainAll. A null set means no
 * collection has been given yet, which size, contains and iteration all treat as empty. The first
 * retainAll copies its argument into a HashSet, later calls intersect with it, and reset returns
 * to the null state.
 */
package welmevia.shared.collection;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class InterSet<T> implements Iterable<T> {
    private Set<T> set = null;

    public int size() {
        return set==null ? 0 : set.size();
    }

    public boolean isEmpty() {
        return set==null || set.isEmpty();
    }

    public boolean isNotEmpty() {
        return !isEmpty();
    }

    /**
     * Hands out the live internal set when one exists, so changes to it change this InterSet.
     */
    public Set<T> getSet() {
        return set==null ? Collections.<T>emptySet() : set;
    }

    public Set<T> toSet() {
        return getSet();
    }

    public boolean contains(T item) {
        return set!=null && set.contains(item);
    }

    @Override
    public Iterator<T> iterator() {
        return set==null ? Collections.<T>emptySet().iterator() : set.iterator();
    }

    /**
     * Just do this for several sets to do the euqivalent of a n-set intersction
     */
    public void retainAll(T ... arr) {
        retainAll(Arrays.asList(arr));
    }

    public void retainAll(Collection<T> coll) {
        if (set == null) {
            set = new HashSet<T>(coll);
        } else {
            set.retainAll(coll);
        }
    }

    public void reset() {
        set = null;
    }
}
