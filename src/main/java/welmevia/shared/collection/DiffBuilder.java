package welmevia.shared.collection;

import welmevia.shared.predicate.EqualityOp;
import welmevia.shared.util.EqualsUtil;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects entries into insertion-ordered sets, so adding an equal element again keeps only the
 * first. Each toDiff call copies the sets into a new Diff.
 */
public class DiffBuilder<T> {
    @SuppressWarnings("UnusedDeclaration")
    public static <K,E> Diff<E> compareMaps(Map<K,E> initialMap, Map<K,E> currentMap) {
        return compareMaps(initialMap, currentMap, (left, right) -> EqualsUtil.equals(left, right));
    }

    /**
     * Compares two maps. It detects removes, updates, additions and sameness.
     * Two objects are equal if the equality op returns true
     * @param initialMap
     * @param currentMap
     * @param <E>
     * @return
     */
    @SuppressWarnings("UnusedDeclaration")
    public static <K,E> Diff<E> compareMaps(Map<K,E> initialMap, Map<K,E> currentMap, EqualityOp<? super E> equalityOp) {
        DiffBuilder<E> builder = new DiffBuilder<>();

        // First build list of initial map
        // Anything left in it after inspection will be removed
        Map<K,E> initialMapTemp = new LinkedHashMap<>(initialMap);

        for (Map.Entry<K,E> entry : currentMap.entrySet()) {
            K key = entry.getKey();
            E current = entry.getValue();

            E initial = initialMapTemp.remove(key);

            // remove returns null both for a missing key and for a key mapped to null, so both
            // count as added. The equality op therefore never sees a null initial value.
            if (initial == null) {
                builder.addAdded(current);
            } else if (!equalityOp.testEquality(initial, current)) {
                builder.addUpdated(initial, current);
            } else {
                // The same group holds the current value, which can differ from the initial one
                // when a custom equality op calls them equal.
                builder.addSame(current);
            }
        }

        // Add remaining elements as removed
        for (E initial : initialMapTemp.values()) {
            builder.addRemoved(initial);
        }

        return builder.toDiff();
    }

    /**
     * Compare maps but put every value into a pair
     * @param initialMap
     * @param currentMap
     * @param <E>
     * @return
     */
    @SuppressWarnings("UnusedDeclaration")
    public static <K,E> Diff<Pair<K, E>> compareMapToPairs(Map<K,E> initialMap, Map<K,E> currentMap) {
        return compareMapToPairs(initialMap, currentMap, (left, right) -> EqualsUtil.equals(left, right));
    }

    /**
     * Compare maps but put every value into a pair
     * @param initialMap
     * @param currentMap
     * @param <E>
     * @return
     */
    @SuppressWarnings("UnusedDeclaration")
    public static <K,E> Diff<Pair<K, E>> compareMapToPairs(
            Map<K,E> initialMap,
            Map<K,E> currentMap,
            EqualityOp<? super E> equalityOp
    ) {
        DiffBuilder<Pair<K, E>> builder = new DiffBuilder<>();

        // First build list of initial map
        // Anything left in it after inspection will be removed
        Map<K,E> initialMapTemp = new LinkedHashMap<>(initialMap);

        for (Map.Entry<K,E> entry : currentMap.entrySet()) {
            K key = entry.getKey();
            E current = entry.getValue();

            E initial = initialMapTemp.remove(key);

            // Both pairs are built before branching. initPair carries a null value when the key is
            // new, and is unused in that case.
            Pair<K,E> initPair = Pair.newInstance(key, initial);
            Pair<K,E> currPair = Pair.newInstance(key, current);

            if (initial == null) {
                builder.addAdded(currPair);
            } else if (!equalityOp.testEquality(initial, current)) {
                builder.addUpdated(initPair, currPair);
            } else {
                // Unlike compareMaps, the same group here holds the initial value paired with its
                // key.
                builder.addSame(initPair);
            }
        }

        // Add remaining elements as removed
        for (Map.Entry<K,E> initial : initialMapTemp.entrySet()) {
            builder.addRemoved(Pair.newInstance(initial));
        }

        return builder.toDiff();
    }

    /**
     * This is just a simple set diff. It doesn't consider an update anything that was both removed and added
     * Changes are only added and removed
     * Sets already can't have duplicates
     * @param initialSet
     * @param currentSet
     * @param <E>
     * @return
     */
    @SuppressWarnings("UnusedDeclaration")
    public static <E> Diff<E> compareSets(Set<E> initialSet, Set<E> currentSet) {
        // Membership uses each set's own contains. Added and same follow currentSet's order;
        // removed follows initialSet's order.
        DiffBuilder<E>  builder = new DiffBuilder<>();

        for (E entry : currentSet) {
            if (!initialSet.contains(entry)) {
                builder.addAdded(entry);
            } else {
                builder.addSame(entry);
            }
        }

        for (E entry : initialSet) {
            if (!currentSet.contains(entry)) {
                builder.addRemoved(entry);
            }
        }

        return builder.toDiff();
    }

    /**
     * Removes matched elements from initialSet, so afterwards the caller's list holds only the
     * removed ones. Each current element consumes one equal initial element. For example, initial
     * [a, a, b] and current [a, c] give same {a}, added {c}, removed {a, b}.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static <E> Diff<E> compareListMutating(List<E> initialSet, List<E> currentSet) {
        DiffBuilder<E>  builder = new DiffBuilder<>();

        // Anything left over after this will be marked as removed
        for (E entry : currentSet) {
            if (!initialSet.remove(entry)) {
                builder.addAdded(entry);
            } else {
                builder.addSame(entry);
            }
        }

        for (E entry : initialSet) {
            builder.addRemoved(entry);
        }
        return builder.toDiff();
    }

    @SuppressWarnings("unchecked")
    public static <E> Diff<E> compare(Collection<E> initSet, Collection<E> currentSet) {
        // Only initSet's type picks the branch, and currentSet is cast to the same kind. An
        // initSet that is neither a Set nor a List fails the List cast.
        if (initSet instanceof Set) {
            return compareSets((Set<E>)initSet, (Set<E>)currentSet);
        } else {
            return compareListMutating((List<E>)initSet, (List<E>)currentSet);
        }
    }

    private final Collection<T> removed = new LinkedHashSet<T>(10);
    private final Collection<Diff.Update<T>> updated = new LinkedHashSet<>(10);
    private final Collection<T> added = new LinkedHashSet<T>(10);
    private final Collection<T> same = new LinkedHashSet<T>(10);
    
    public void addRemoved(T element) {
        removed.add(element);
    }
    
    public void addUpdated(T original, T current) {
        updated.add(new Diff.Update<>(original, current));
    }
    
    public void addAdded(T element) {
        added.add(element);
    }

    public void addSame(T element) {
        same.add(element);
    }

    public Diff<T> toDiff() {
        return new Diff<>(removed, updated, added, same);
    }
}
