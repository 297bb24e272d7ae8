package welmevia.shared.collection;

import welmevia.shared.predicate.EqualityOp;
import welmevia.shared.predicate.IdOp;
import welmevia.shared.predicate.Predicate;
import welmevia.shared.transform.Converter;
import welmevia.shared.transform.TransformException;
import welmevia.shared.util.Closable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentMap;

public class CollectionUtil {

    //min (quiet)
    public static <E, V extends Comparable> E minQuiet(Iterable<E> set, E onError, final Converter<E, V> valueFunction) {
        try {
            return CollectionUtil.minMax(set, valueFunction, true);
        } catch (TransformException ex) {
            return onError;
        }
    }

    //max (quiet)
    public static <E, V extends Comparable> E maxQuiet(Iterable<E> set, E onError, Converter<E, V> valueFunction) {
        try {
            return CollectionUtil.minMax(set, valueFunction, false);
        } catch (TransformException ex) {
            return onError;
        }
    }

    //min
    public static <E, V extends Comparable> E min(Iterable<E> set, Converter<E, V> valueFunction) throws TransformException {
        return minMax(set, valueFunction, true);
    }

    //max
    public static <E, V extends Comparable> E max(Iterable<E> set, Converter<E, V> valueFunction) throws TransformException {
        return minMax(set, valueFunction, false);
    }

    //min/max
    public static <E, V extends Comparable> E minMax(Iterable<E> set, Converter<E, V> valueFunction, boolean getMin) throws TransformException {
        if (set == null) {
            return null;
        }
        E extremeElem = null;
        V extremeValue = null;
        for (E elem : set) {
            V value = valueFunction.fromSource(elem);
            if (extremeValue == null) {
                extremeValue = value;
                extremeElem = elem;
            } else {
                if (getMin) {
                    if (extremeValue.compareTo(value) > 0) {
                        extremeValue = value;
                        extremeElem = elem;
                    }
                } else {
                    if (extremeValue.compareTo(value) < 0) {
                        extremeValue = value;
                        extremeElem = elem;
                    }
                }
            }
        }
        return extremeElem;
    }

    public static <T> T first(Iterable<T> set) {
        if (set == null) {
            return null;
        }
        Iterator<T> it = set.iterator();
        if (!it.hasNext()) {
            return null;
        }
        T item = it.next();
        // Iteration stops after one item, so a Closable iterator is closed here rather than left
        // open.
        if (it instanceof Closable) {
            ((Closable) it).close();
        }
        return item;
    }

    public static <T> T last(List<T> list) {
        return getSafe(list, -1);
    }

    /**
     * A negative index counts from the end, for example -1 with size 5 becomes 4. A List is
     * delegated to its own get, and other collections are walked in iteration order.
     */
    public static <T> T get(Collection<T> coll, int i) {
        if (coll instanceof List) {
            return get((List<T>) coll, i);
        }
        if (i < 0) {
            i = coll.size() + i;
        }
        int c = 0;
        for (T item : coll) {
            if (c == i) {
                return item;
            }
            c++;
        }
        throw new IndexOutOfBoundsException("[" + i + "] greater than size of " + coll.size());
    }

    public static <T> T getSafe(Collection<T> coll, int i) {
        try {
            return get(coll, i);
        } catch (IndexOutOfBoundsException ex) {
            return null;
        }
    }

    public static <T> T get(List<T> list, int i) {
        if (i < 0) {
            i = list.size() + i;
        }
        return list.get(i);
    }

    /**
     * Out-of-range indexes, including a negative one still below zero after adjustment, return
     * null. For example, -1 on an empty list gives null.
     */
    public static <T> T getSafe(List<T> list, int i) {
        if (i < 0) {
            i = list.size() + i;
        }
        if (i > list.size() - 1 || i < 0) {
            return null;
        }
        return list.get(i);
    }

    /**
     * Negative positions count from the end. The element is removed and the new one is added at
     * the same index, so the size is unchanged.
     */
    public static <T> T replace(List<T> list, int pos, T newElement) {
        if (pos < 0) {
            pos = list.size() + pos;
        }
        T oldElement = list.remove(pos);
        list.add(pos, newElement);
        return oldElement;
    }

    /**
     * Only the first match is replaced. If the loop runs to the end, i equals size and nothing
     * changes.
     */
    public static <T> boolean replace(List<T> list, final T target, T replacement) {
        int i = 0;
        for (T item : list) {
            if (item.equals(target)) {
                break;
            }
            i++;
        }
        if (i < list.size()) {
            replace(list, i, replacement);
            return true;
        }
        return false;
    }

    /**
     * Every matching element is removed, not just the first. The iterator must support remove.
     */
    public static <T> boolean remove(Iterable<T> itable, T newElement, EqualityOp<T> equalityOp) {
        Iterator<T> it = itable.iterator();
        boolean removed = false;
        while (it.hasNext()) {
            T current = it.next();
            if (equalityOp.testEquality(current, newElement)) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    public static <T> T removeLast(List<T> list) {
        if (list.isEmpty()) {
            return null;
        }
        return list.remove(list.size() - 1);
    }

    /**
     * The new element is appended at the end rather than put at the old element's position.
     * Returns true if any equal element was removed.
     */
    public static <T> boolean addOrReplace(Collection<T> itable, T newElement, EqualityOp<T> equalsOp) {
        boolean removed = remove(itable, newElement, equalsOp);
        itable.add(newElement);
        return removed;
    }

    /**
     * A list shorter than pos is padded with nulls. For example, size 2 and pos 5 adds nulls at 2,
     * 3 and 4 and then elem at 5. For non-list collections pos is ignored and elem is simply
     * added.
     */
    public static <T> void put(Collection<T> coll, int pos, T elem) {
        if (coll instanceof List) {
            List<T> list = (List<T>) coll;
            if (list.size() <= pos) {
                for (int i = list.size(); i < pos; i++) {
                    list.add(null);
                }
                list.add(elem);
            } else {
                list.set(pos, elem);
            }
        } else {
            coll.add(elem);
        }
    }

    /**
     * Adding in reverse at the same index leaves the elements in their given order. For example,
     * inserting [a, b] at 1 into [x, y] gives [x, a, b, y].
     */
    public static <T> void insert(List<T> list, int pos, T... elements) {
        for (int i = elements.length - 1; i > -1; i--) {
            list.add(pos, elements[i]);
        }
    }

    public static <T> T add(Collection<T> coll, T item) {
        coll.add(item);
        return item;
    }

    /**
     * A key mapped to null is treated the same as a missing key.
     */
    public static <K, E> E getOrDefault(Map<K, E> map, K key, E defElem) {
        E value = map.get(key);
        if (value != null) {
            return value;
        }
        return defElem;
    }

    public static <T> void putIfAbsent(Collection<T> coll, T item) {
        if (!coll.contains(item)) {
            coll.add(item);
        }
    }

    public static <T> T[] toArray(Collection<T> coll, Class<T> type) {
        return ArrayUtil.toArray(coll, type);
    }

    /**
     * Sorts a copy, so the given collection is left unchanged.
     */
    public static <T extends Comparable> List<T> sort(Collection<T> coll) {
        ArrayList<T> list = new ArrayList(coll);
        Collections.sort(list);
        return list;
    }

    public static <T> List<T> sort(Collection<T> coll, Comparator<T> comparator) {
        ArrayList<T> list = new ArrayList(coll);
        Collections.sort(list, comparator);
        return list;
    }

    public static <E, V extends Comparable> void sort(List<E> list, final Converter<E, V> converter) {
        // Null elements sort after non-null ones. A conversion failure makes the pair compare as
        // equal.
        Comparator<E> comparator = new Comparator<E>() {
            @Override
            public int compare(E e1, E e2) {
                if (e1 == null) {
                    return e2 == null ? 0 : 1;
                }
                if (e2 == null) {
                    return -1;
                }
                try {
                    return converter.fromSource(e1).compareTo(converter.fromSource(e2));
                } catch (TransformException ex) {
                    return 0;
                }
            }

        };
        Collections.sort(list, comparator);
    }

    /**
     * Fills a new array from the back, so iteration order is reversed. The result is a fixed-size
     * list backed by that array.
     */
    public static <T> List<T> reverse(Collection<T> source) {
        T[] arr = (T[]) ArrayUtil.newArray(Object.class, source.size());
        int i = source.size();
        for (T item : source) {
            arr[--i] = item;
        }
        return Arrays.asList(arr);
    }

    public static <T> Comparator<T> reverse(final Comparator<T> comparator) {
        return new Comparator<T>() {
            @Override
            public int compare(T o1, T o2) {
                return -comparator.compare(o1, o2);
            }
        };
    }

    public static <T> Iterable<T> filterNull(final Iterable<T> source) {
        return new Iterable<T>() {
            @Override
            public Iterator<T> iterator() {
                return new Iterator<T>() {
                    final Iterator<T> it = source.iterator();
                    // The iterator reads one element ahead, so the source is always consumed one
                    // non-null item beyond what has been handed out. A null here means no items
                    // are left.
                    T next = firstNonNull();

                    // skips leading nulls so the first element handed out is non-null
                    private T firstNonNull() {
                        while (it.hasNext()) {
                            T item = it.next();
                            if (item != null) {
                                return item;
                            }
                        }
                        return null;
                    }

                    @Override
                    public boolean hasNext() {
                        return next != null;
                    }

                    @Override
                    public T next() {
                        // The current item is returned, then the source is advanced past any nulls
                        // so that hasNext is correct.
                        T current = next;
                        do {
                            if (it.hasNext()) {
                                next = it.next();
                            } else {
                                next = null;
                                return current;
                            }
                        } while (next == null);
                        return current;
                    }

                    // Remove is not supported because the source iterator is already past the
                    // element last returned.
                    @Override
                    public void remove() {
                        throw new UnsupportedOperationException("No remove");
                    }
                };
            }
        };

    }

    /**
     * The summed sizes presize the list so it holds all items without resizing.
     */
    public static <T> List<T> combineToList(Collection<? extends T>... cols) {
        int size = 0;
        for (Collection col : cols) {
            size += col.size();
        }
        List<T> list = new ArrayList<T>(size);
        for (Collection col : cols) {
            list.addAll(col);
        }
        return list;
    }

    public static <T> List<T> filterToList(Collection<T> coll, Predicate<? super T> predicate) {
        List<T> list = new ArrayList<T>(coll.size());
        for (T item : coll) {
            if(predicate.matches(item)) {
                list.add(item);
            }
        }
        return list;
    }

    public static <T, R> T find(Iterable<T> itable, Converter<T, R> converter, R target) {
        try {
            for (T item : itable) {
                R result = converter.fromSource(item);
                // target must be non-null since equals is called on it. A TransformException is
                // rethrown unchecked.
                if (target.equals(result)) {
                    return item;
                }
            }
            return null;
        } catch (TransformException e) {
            throw new RuntimeException(e);
        }
    }

    public static <T> T find(Iterable<T> itable, Predicate<T> predicate) {
        for (T item : itable) {
            if (predicate.matches(item)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Elements with the same id overwrite each other, so the last one wins.
     */
    public static <E> Map<Object, E> toMap(Collection<E> data, IdOp<E> idOp) {
        Map<Object, E> map = new HashMap<Object, E>(data.size());
        for (E element : data) {
            Object id = idOp.getId(element);
            map.put(id, element);
        }
        return map;
    }

    public static <K, E> Map<K, E> toMap(Collection<E> data, Converter<E, K> converter) {
        try {
            Map<K, E> map = new HashMap<K, E>(data.size());
            for (E element : data) {
                K id = converter.fromSource(element);
                map.put(id, element);
            }
            return map;
        } catch (TransformException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Half the data size is only an initial capacity hint. Duplicate converted values collapse
     * into one entry.
     */
    public static <X, Y> Set<Y> toSet(Collection<X> data, Converter<X, Y> converter) {
        try {
            Set<Y> set = new HashSet<Y>(data.size() / 2);
            for (X x : data) {
                Y y = converter.fromSource(x);
                set.add(y);
            }
            return set;
        } catch (TransformException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static <K, E> E putIfAbsent(ConcurrentMap<K, E> map, K key, E newValue) {
        Result<E> result = CollectionUtil.putIfAbsentSuccess(map, key, newValue);
        return result.get();
    }

    public static <K, E> E putIfAbsent(Map<K, E> map, K key, E newValue) {
        Result<E> result = CollectionUtil.putIfAbsentSuccess(map, key, newValue);
        return result.get();
    }

    public static <K, E> boolean putWasAbsent(ConcurrentMap<K, E> map, K key, E newValue) {
        Result<E> result = CollectionUtil.putIfAbsentSuccess(map, key, newValue);
        return result.isSuccessful();
    }

    public static <K, E> boolean putWasAbsent(Map<K, E> map, K key, E newValue) {
        Result<E> result = CollectionUtil.putIfAbsentSuccess(map, key, newValue);
        return result.isSuccessful();
    }

    /**
     * Result carries the value now stored for the key and whether newValue was the one inserted.
     */
    public static <K, E> Result<E> putIfAbsentSuccess(ConcurrentMap<K, E> map, K key, E newValue) {
        E current = map.putIfAbsent(key, newValue);
        if (current == null) {
            return new Result<E>(newValue, true);
        }
        return new Result<E>(current, false);
    }

    public static <K, E> Result<E> putIfAbsentSuccess(Map<K, E> map, K key, E newValue) {
        // A ConcurrentMap is given its own atomic putIfAbsent instead of the lock below.
        if (map instanceof ConcurrentMap) {
            return putIfAbsentSuccess((ConcurrentMap<K, E>) map, key, newValue);
        }
        synchronized (map) {
            E current = map.get(key);
            if (current == null) {
                map.put(key, newValue);
                return new Result<E>(newValue, true);
            }
            return new Result<E>(current, false);
        }
    }

    /**
     * A null element yields an empty set instead of a set holding null.
     */
    public static <T> Set<T> singleton(T element) {
        if (element == null) {
            return Collections.emptySet();
        }
        return Collections.singleton(element);
    }

    public static <T> List<T> singletonList(T element) {
        if (element == null) {
            return Collections.emptyList();
        }
        return Collections.singletonList(element);
    }

    /**
     * The items are copied into a new set, so duplicates collapse and later changes to the array
     * are not seen.
     */
    public static <T> Set<T> unmodifiableSet(T... items) {
        Set<T> set = new HashSet<T>(items.length);
        set.addAll(Arrays.asList(items));
        return Collections.unmodifiableSet(set);
    }

    public static <T> List<T> unmodifiableList(List<T> items) {
        if (items == null) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(items);
    }

    /**
     * Converts the given map into a list of key value pairs.
     *
     * @param <K> key type
     * @param <E> value type
     * @param map The map to convert
     * @return a list of key value pairs with keys and values from the map
     */
    public static <K, E> List<Pair<K, E>> toListPair(Map<K, E> map) {
        List<Pair<K, E>> list = new LinkedList<Pair<K, E>>();
        for (Map.Entry<K, E> entry : map.entrySet()) {
            Pair<K, E> pair = Pair.newInstance(entry.getKey(), entry.getValue());
            list.add(pair);
        }
        return list;
    }

    /**
     * Converts a list of key value pairs into a map.
     *
     * @param <K> the key type.
     * @param <E> the value type
     * @param list the list of pairs to convert.
     * @return A map with keys and value from the list.
     */
    public static <K, E> Map<K, E> toMap(List<Pair<K, E>> list) {
        // The LinkedHashMap keeps list order. A repeated key takes the later value but keeps its
        // first position.
        Map<K, E> map = new LinkedHashMap<K, E>(list.size());
        for (Pair<K, E> pair : list) {
            map.put(pair.getFirst(), pair.getSecond());
        }
        return map;
    }

    /**
     * Searches the given sorted String-value map for all values with the given
     * prefix in their key.
     *
     * @param <E> the value tpe.
     * @param map The map to search.
     * @param searchTerm The prefix to search with.
     * @return a list of values from the map whose keys start with {@code
     * searchTerm}
     */
    public static <E> List<E> findStartsWith(SortedMap<String, E> map, String searchTerm) {
        List<E> results = new LinkedList<E>();
        for (Map.Entry<String, E> entry : map.entrySet()) {
            // Stopping early relies on the map being ordered by the natural String order. Keys
            // starting with the prefix then sort in one block at or after the prefix, so the first
            // later key without it ends the block.
            if (entry.getKey().startsWith(searchTerm)) {
                results.add(entry.getValue());
            } else if (entry.getKey().compareTo(searchTerm) > 0) {
                break;
            }
        }
        return results;
    }

    /**
     * Searches the given unsorted String-value map for all values with the given
     * prefix in their key.
     *
     * @param <E> the value tpe.
     * @param map The map to search.
     * @param searchTerm The prefix to search with.
     * @return a list of values from the map whose keys start with {@code
     * searchTerm}
     */
    public static <E> List<E> findStartsWith(Map<String, E> map, String searchTerm) {
        List<E> results = new LinkedList<E>();
        for (Map.Entry<String, E> entry : map.entrySet()) {
            if (entry.getKey().startsWith(searchTerm)) {
                results.add(entry.getValue());
            }
        }
        return results;
    }

    /**
     * Null safe method to use.
     *
     * @param iterable an iterable
     * @return iterable or a non-null version of iterable
     */
    public static <T> Iterable<T> nullSafe(Iterable<T> iterable) {
        if (iterable == null) {
            return Collections.emptySet();
        }
        return iterable;
    }

    /**
     * Converts a map (a {@code java.util.Map}) to an {@code Iterable} of the key
     * value pairs.
     *
     * @param <K> The key type
     * @param <V> The value type
     * @param map The map to convert.
     * @return an iterable of pairs.
     */
    public static <K, V> Iterable<Pair<K, V>> valuePairs(Map<K, V> map) {
        return new IterableAdaptor<Map.Entry<K, V>, Pair<K, V>>(map.entrySet()) {
            @Override
            public Pair<K, V> fromSource(Map.Entry<K, V> source) {
                return Pair.newInstance(source.getKey(), source.getValue());
            }
        };
    }

    /**
     * Returns a boolean indicating whether the source collection contains any
     * item in the search for collection.
     *
     * @param coll The collection to search.
     * @param searchFor The items to search for.
     * @return a boolean, true if <em>any</em> item was found, false otherwise
     */
    public static <T> boolean containsAny(Collection<? extends T> coll, Collection<? extends T> searchFor) {
        for (T searchItem : searchFor) {
            if (coll.contains(searchItem)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An existing Collection is returned as the same instance, not copied.
     */
    public static <T> Collection<T> toCollection(Iterable<T> itable) {
        if (itable instanceof Collection) {
            return (Collection<T>) itable;
        }
        return toList(itable);
    }

    /**
     * Create a list from an Enumeration.
     * <p>
     * Since Enumeration can only be read once (the API does not have a reset),
     * use the result of this method. Using this method <em>more than once</em>
     * will contruct a new container each time it's invoked.
     *
     * @param <T> type of items
     * @param it The enumeration of items to transfer to list.
     * @return a new list with the enumeration items.
     */
    public static <T> List<T> toList(Enumeration<T> it) {
        List<T> list = new LinkedList<T>();
        toList(it, list);
        return list;
    }

    /**
     * Transfer from enumeration into the list parameter.
     *
     * @param <L> The type of list.
     * @param <T> The type of element.
     * @param it The enumeration.
     * @param list The list parameter to transfer into.
     * @return the same list that was transferred into
     */
    public static <L extends List<T>, T> L toList(Enumeration<T> it, L list) {
        while (it.hasMoreElements()) {
            list.add(it.nextElement());
        }
        return list;
    }

    /**
     * An existing Set is returned as is, and everything else is copied into a new HashSet.
     */
    public static <T> Set<T> toSet(Iterable<T> it) {
        if (it instanceof Set) {
            return (Set) it;
        }
        return toSet(it, new HashSet<T>());
    }

    /**
     * Transfers the items in the {@code Iterable} into a {@code java.util.Set}
     *
     * @param <T> The type of element.
     * @param it The iterable to transfer from.
     * @param set The set to transfer to.
     * @return the set with elements from the iterable.
     */
    public static <T> Set<T> toSet(Iterable<T> it, Set<T> set) {
        for (T i : it) {
            set.add(i);
        }
        return set;
    }

    /**
     * Creates a set from an Enumeration.
     *
     * @param <T> The type of element.
     * @param it The enumeration to transfer items from.
     * @return a new set with elements from the enumeration.
     */
    public static <T> Set<T> toSet(Enumeration<T> it) {
        Set<T> set = new HashSet<T>();
        toSet(it, set);
        return set;
    }

    /**
     * Transfers elements from the enumeration to the set.
     *
     * @param <T> The type of element
     * @param it The enumeration to transfer from.
     * @param set The set to transfer into
     * @return the set with elements from the enumeration.
     */
    public static <S extends Set<T>, T> S toSet(Enumeration<T> it, S set) {
        while (it.hasMoreElements()) {
            set.add(it.nextElement());
        }
        return set;
    }

    /**
     * Builds a new list by extracting items from an Iterable.
     *
     * @param <T> net type of elements
     * @param itable The iterable to build a list from.
     * @return new list containing the elements from iterable.
     */
    public static <T> List<T> toList(Iterable<T> itable) {
        return toList(itable.iterator());
    }

    /**
     * Transfers elements from an Iterable into a List.
     *
     * @param <T> The type of element.
     * @param itable The iterable to transfer from.
     * @param list The list to transfer items into.
     */
    public static <T> void toList(Iterable<T> itable, List<T> list) {
        toList(itable.iterator(), list);
    }

    /**
     * Creates a new list from the iterator
     *
     * @param <T> The type of element.
     * @param it The iterator to build a list from.
     * @return a list with items from the iterator.
     */
    public static <T> List<T> toList(Iterator<T> it) {
        List<T> list = new LinkedList<T>();
        toList(it, list);
        return list;
    }

    /**
     * Transfers elements from an iterator into a list.
     *
     * @param <T> the type of elements.
     * @param it the iterator to transfer from.
     * @param list the list to transfer items into.
     */
    public static <T> void toList(Iterator<T> it, List<T> list) {
        while (it.hasNext()) {
            list.add(it.next());
        }
    }

    /**
     * Builds a list from the arguments. This uses {@code
     * Arrays#asList(java.lang.Object...)} if items length is > 1
     *
     * @param <T> Type of element
     * @param items The items to include in the list parameter.
     * @return A new list with items.
     *
     */
    public static <T> List<T> toList(T... items) {
        // The empty and single-item results are immutable, and Arrays.asList is fixed-size and
        // backed by the array. A single null item gives an empty list.
        if (items == null || items.length == 0) {
            return Collections.emptyList();
        }
        if (items.length == 1) {
            return singletonList(items[0]);
        }
        return Arrays.asList(items);
    }

    /**
     * Creates a list from the collection.
     *
     * @param <T> The type of element.
     * @param coll the collection to convert to list
     * @return a list with elements from the collection.
     */
    public static <T> List<T> toList(Collection<T> coll) {
        return new ArrayList<T>(coll);
    }

    //copies a collection holding lock only during actual copy (This doesnt mean target is unchanged)
    public static <T> List<T> syncCopy(Collection<T> coll) {
        synchronized (coll) {
            return new ArrayList<T>(coll);
        }
    }

    /**
     * Builds a map given the adjacent arguments. Map.Entry objects may not be
     * provided. The argument list must be <strong>even</strong>
     *
     * @param <K> type of key (best be uniform)
     * @param <V> type of value (best be uniform)
     * @param args arguments to transfer into the map.
     * @return a map with entries consisting of key value pairs.
     * @throws IllegalArgumentException if args.length is odd.
     */
    public static <K, V> Map<K, V> map(Object... args) {
        // Arguments alternate key, value, for example map("a", 1, "b", 2). Later duplicate keys
        // overwrite earlier ones.
        if (args.length % 2 > 0) {
            throw new IllegalArgumentException("Must be even arg count");
        }
        @SuppressWarnings("unchecked")
        Map<K, V> map = new HashMap<K, V>(args.length / 2);
        for (int i = 0; i < args.length; i += 2) {
            map.put((K) args[i], (V) args[i + 1]);
        }
        return map;
    }

    public static <T> Iterable<T> iterable(Iterable<T> items) {
        if (items == null) {
            return Collections.emptyList();
        }
        return items;
    }

    public static boolean isIterable(Object obj) {
        return Iterables.isIterable(obj);
    }

    public static Iterable iterate(Object obj) {
        return Iterables.iterate(obj);
    }

    /**
     * pageNo starts at 1. For example, page 2 of size 10 over 15 items gives start 10 and an end
     * clipped from 20 to 15. The result is a subList view of data.
     */
    public static <T> List<T> subPage(List<T> data, int pageNo, int pageSize) {
        int start = (pageNo - 1) * pageSize;
        int end = pageNo * pageSize;
        if (start >= data.size()) {
            return Collections.<T>emptyList();
        }
        if (end > data.size()) {
            end = data.size();
        }
        return data.subList(start, end);
    }

    public static void trim(List l, int size) {
        if (l == null) {
            return;
        }
        if (l.size() > size) {
            // Clearing the subList view removes the tail from the list itself.
            l.subList(size, l.size()).clear();
        }
    }

    /**
     * Pads with nulls until the list has at least size elements, and never shrinks it.
     */
    public static <T> void ensureCapacity(List<T> l, int size) {
        while (l.size() < size) {
            l.add(null);
        }
    }

    /**
     * dest is an index in the list after removal. For example, moving 0 to 2 in [a, b, c] gives
     * [b, c, a]. Invalid or equal indexes are silently ignored.
     */
    public static <T> void move(List<T> l, int src, int dest) {
        if (l == null || l.size() < 2) {
            return;
        }
        if (src == dest) {
            return;
        }
        if (src < 0 || dest < 0) {
            return;
        }
        if (src >= l.size() || dest >= l.size()) {
            return;
        }
        T o = l.get(src);
        l.remove(src);
        l.add(dest, o);
    }

    public static boolean ne(Collection in) {
        return !isEmpty(in);
    }

    public static boolean isEmpty(Collection in) {
        return in == null || in.size() == 0;
    }

    /**
     * The same item instance fills every slot. A negative count makes the ArrayList constructor
     * throw.
     */
    public static <T> List<T> repeat(int count, T item) {
        List<T> list = new ArrayList<T>(count);
        for (int i = 0; i < count; i++) {
            list.add(item);
        }
        return list;
    }
}
