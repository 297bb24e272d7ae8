/*
 * Keeps the largest items seen, up to capacity, by the comparator: it wraps a head-inserting
 * ArrayBuffer, tracks in minPos where the smallest kept item sits, and once full replaces that
 * item or rejects anything smaller. Sorting is lazy; iteration sorts first, while toArray returns
 * storage order.
 */
package welmevia.shared.collection;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

public class ArrayOrderedBuffer<T> implements Buffer<T> {

    private final ArrayBuffer<T> buffer;
    private final Comparator<? super T> comparator;
    /**
     * Logical position of the smallest item; whenever isSorted is true it is 0.
     */
    private int minPos;
    private boolean isSorted;

    public ArrayOrderedBuffer(int size, Comparator<? super T> comparator) {
        this.buffer = new ArrayBuffer<T>(size,true);
        this.comparator = comparator;
        this.minPos = 0;
    }

    public Comparator<? super T> getComparator() {
        return comparator;
    }


    public void sort() {
        if (!isSorted) {
            buffer.sort(comparator);
            minPos = 0;
            isSorted = true;
        }
    }

    @Override
    public boolean add(T newItem) {
        if (buffer.isEmpty()) {
            buffer.add(newItem);
            minPos = 0;
            isSorted = true;
        } else {
            final boolean hasSpace = buffer.size() < buffer.bufferSize();
            final T minItem = buffer.get(minPos);
            // True only when the new item is strictly smaller than the minimum; an equal item can
            // still replace the minimum.
            final boolean isLessThenMin = comparator.compare(minItem, newItem) > 0;
            if (hasSpace) {
                buffer.add(newItem);
                isSorted = false;

                if (isLessThenMin) {
                    minPos = 0;
                } else {
                    // The head insert moved every existing item, the minimum included, one
                    // position back.
                    minPos++;
                }
            } else {
                if (isLessThenMin) {
                    //Less than our min, and the buffer is full
                    return false;
                } else {
                    // Evicts the minimum in place and re-sorts so the next minimum sits at 0.
                    // Example, capacity 3, natural order: adding 5, 2, 8 stores [8,2,5] with
                    // minPos 1; 1 is rejected, and 6 replaces 2, sorting to [5,6,8].
                    buffer.replace(minPos, newItem);
                    isSorted = false;
                    sort();
                }
            }
        }

        return true;
    }

    public T remove() {
        // On an empty buffer this throws IndexOutOfBoundsException. If sorted, the next smallest
        // slides to 0 and sort() does nothing; otherwise sort() finds it.
        T element = buffer.remove(minPos);
        sort();
        return element;
    }

    @Override
    public boolean remove(Object o) {
        for(int i = 0; i < buffer.size(); i++) {
            T current = buffer.get(i);
            if (current.equals(o)) {
                // Removing an end element keeps the others' relative order, so sortedness
                // survives; a middle removal clears it.
                boolean isFirstOrLast = i == 0 || (i + 1) == buffer.size();
                buffer.remove(i);
                if (!isFirstOrLast) {
                    isSorted = false;
                }
                if (i < minPos) {
                    minPos--;
                } else if (i == minPos) {
                    sort();
                }
                return true;
            }
        }

        return false;
    }

    @Override
    public T getFirst() {
        return buffer.get(minPos);
    }

    @Override
    public int bufferSize() {
        return buffer.bufferSize();
    }


    @Override
    public int size() {
        return buffer.size();
    }

    @Override
    public boolean isEmpty() {
        return buffer.isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        return buffer.contains(o);
    }

    @Override
    public Iterator<T> iterator() {
        sort();

        return buffer.iterator();
    }

    @Override
    public Object[] toArray() {
        return buffer.toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {
        return buffer.toArray(a);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return buffer.containsAll(c);
    }

    @Override
    public boolean addAll(Collection<? extends T> c) {
        boolean changed = false;
        for (T item : c) {
            changed |= add(item);
        }
        return changed;
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        return buffer.removeAll(c);
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        return buffer.retainAll(c);
    }

    @Override
    public void clear() {
        buffer.clear();
    }


}
