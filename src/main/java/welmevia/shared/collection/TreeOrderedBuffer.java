/*
 * Groups items that the comparator counts as equal: each tree key maps to a list of those items,
 * and size counts every listed item, not keys. add makes room by calling remove, which takes the
 * head of the smallest key's list, so equal items leave in the order they arrived.
 */
package welmevia.shared.collection;

import java.util.AbstractCollection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps at most bufferSize items in comparator order, held in a tree. When full, an item below
 * the current minimum is rejected, and any other item replaces the minimum. Items the comparator
 * counts as equal are all kept. remove and getFirst work on the minimum; iteration runs from the
 * minimum up.
 */
public class TreeOrderedBuffer<T> extends AbstractCollection<T> implements Buffer<T> {

    /**
     * Each key is the first item added with that comparator value; later equal items are appended
     * to its list.
     */
    private final TreeMap<T, List<T>> tree;
    private final int bufferSize;
    private int size;

    public TreeOrderedBuffer(int bufferSize, Comparator<? super T> comparator) {
        if (bufferSize < 1) throw new IllegalArgumentException(String.format("Buffer Size \"%d\" invalid, must be greater than 0", bufferSize));
        this.tree = new TreeMap<T, List<T>>(comparator);
        this.bufferSize = bufferSize;
    }

    @Override
    public boolean add(T newItem) {
        if (size == bufferSize) {
            // The test is strict, so an item equal to the minimum is accepted and evicts the
            // oldest minimum. For example, with bufferSize 2 holding 3 and 5, adding 2 is
            // rejected, while adding 4 evicts 3 and leaves 4 and 5.
            if (tree.comparator().compare(tree.firstKey(), newItem) > 0) {
                return false;
            }
            remove();
        }
        List<T> same = tree.get(newItem);
        if (same == null) {
            same = new LinkedList<T>();
            tree.put(newItem, same);
        }
        same.add(newItem);
        size++;
        return true;
    }

    @Override
    public T remove() {
        if (size == 0) return null;
        Map.Entry<T, List<T>> first = tree.firstEntry();
        T item = first.getValue().remove(0);
        if (first.getValue().isEmpty()) {
            // Dropping the emptied key keeps the invariant that every list in the tree is
            // non-empty, which getFirst and the iterator's hasNext rely on.
            tree.remove(first.getKey());
        }
        size--;
        return item;
    }

    @Override
    public T getFirst() {
        if (size == 0) return null;
        return tree.firstEntry().getValue().get(0);
    }

    @Override
    public int bufferSize() {
        return bufferSize;
    }

    /**
     * The tree is always in order.
     */
    @Override
    public void sort() {
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public void clear() {
        tree.clear();
        size = 0;
    }

    @Override
    public Iterator<T> iterator() {
        final Iterator<List<T>> lists = tree.values().iterator();
        return new Iterator<T>() {
            private List<T> list;
            private Iterator<T> items = Iterators.empty();

            @Override
            public boolean hasNext() {
                return items.hasNext() || lists.hasNext();
            }

            @Override
            public T next() {
                while (!items.hasNext() && lists.hasNext()) {
                    list = lists.next();
                    items = list.iterator();
                }
                return items.next();
            }

            @Override
            public void remove() {
                items.remove();
                // Removing through the iterator bypasses remove(), so the count and an emptied key
                // have to be updated here instead.
                size--;
                if (list.isEmpty()) {
                    lists.remove();
                }
            }
        };
    }
}
