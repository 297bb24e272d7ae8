/*
 * Fixed-capacity circular buffer: logical position p lives at slot (start + p) wrapped by the
 * capacity, and length counts occupied slots. Adding to a full buffer first drops one element,
 * from the tail when addToHead is set and from the head otherwise. Negative positions count back
 * from the end. Iterators check the size on every call, and both sorts rewrite the ring so the
 * head returns to slot 0.
 */
package welmevia.shared.collection;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

public class ArrayBuffer<E> implements Buffer<E>,Serializable {
    private final E[] elements;
    /**
     * Slot of logical position 0; moves back on head inserts and forward on head removals,
     * wrapping at both array ends.
     */
    private int start;
    /**
     * Occupied slot count, from 0 to elements.length; slots outside the wrapped range from start
     * are not contents.
     */
    private int length;

    /**
     * Chooses where add(E) inserts and which end is evicted when full: true inserts at the head
     * and evicts the tail.
     */
    public final boolean addToHead;


    public ArrayBuffer(int bufferLength) {
        this(bufferLength, false);
    }

    public ArrayBuffer(int bufferLength, boolean addToHead) {
        if (bufferLength < 1) throw new IllegalArgumentException(String.format("Buffer Size \"%d\" invalid, must be greater than 0",bufferLength));

        elements = (E[]) new Object[bufferLength];
        start = 0;
        length = 0;
        this.addToHead = addToHead;
    }

    /**
     * Natural sort.
     */
    public void sort() {
        // Copies in logical order, sorts, then writes back from slot 0 so the ring is unwrapped;
        // elements must be mutually Comparable or Arrays.sort throws ClassCastException.
        Object[] newArr = toArray(new Object[length]);
        Arrays.sort(newArr);
        System.arraycopy(newArr, 0, elements, 0, length);
        start = 0;
    }

    public void sort(Comparator<? super E> comparator) {
        E[] newArr = (E[]) toArray(new Object[length]);
        Arrays.sort(newArr, comparator);
        System.arraycopy(newArr, 0, elements, 0, length);
        start = 0;
    }

    @Override
    public int size() {
        return length;
    }

    @Override
    public int bufferSize() {
        return elements.length;
    }

    @Override
    public boolean isEmpty() {
        return length == 0;
    }



    @Override
    public boolean add(E e) {
        if (addToHead) {
            addHead(e);
        } else {
            addTail(e);
        }

        return true;
    }

    public void addHead(E element) {
        add(0,element);
    }

    public void addTail(E element) {
        add(-1,element);
    }

    public void add(int pos, E element) {
        //if the buffer is full, drop an element from the opposite end
        if (length == elements.length) {
            // The eviction happens before pos is resolved, so pos is checked against the already
            // reduced length.
            if (addToHead) {
                removeTail();
            } else {
                removeHead();
            }
        }

        //Negative positions count from the end of the list, so -1 is the end of the list etc
        if (pos < 0) {
            if (length > 0) {
                // For inserts -1 means after the last element: with length 3, -1 gives 3 (append)
                // and -2 gives 2, whereas get, replace and remove map -1 to the last element.
                pos = length + pos + 1;
            } else {
                pos =  0;
            }
        }

        if (pos < 0) throw new IndexOutOfBoundsException(pos + " is less then 0");
        if (pos > length) throw new IndexOutOfBoundsException(pos + " is more then " + length);

        if (pos == 0) {
            // A head insert shifts nothing: the head moves one slot back, wrapping from 0 to the
            // last slot.
            start--;
            if (start < 0) start = elements.length - 1;

            elements[start] = element;
        } else if (pos == length) {
            int index = start + length;
            if (index >= elements.length) {
                index -= elements.length;
            }
            elements[index] = element;
        } else {
            int index = pos + start;
            int left = length - pos;
            if (index >= elements.length) index -= elements.length;
            // The shifted run crosses the array end when the grown contents overrun it and the
            // insert slot is in the upper run. Example: capacity 5, start 3, length 3 (slots
            // 3,4,0), pos 1: index 4, left 2; slot 0 moves to 1, slot 4 moves to 0, and the new
            // element lands in slot 4.
            if (length + start + 1 > elements.length && index >= start) {
                //Wrap
                System.arraycopy(elements,0,elements,1, left - (elements.length - index));
                elements[0] = elements[elements.length - 1];
                System.arraycopy(elements,index,elements,index + 1,(elements.length - index) - 1);
            } else {
                // Either nothing wraps or the insert slot is already in the wrapped lower run, so
                // the elements after it form one contiguous block.
                System.arraycopy(elements,index,elements,index + 1,left);
            }
            elements[index] = element;
        }
        length++;
    }

    /**
     * Replaces the element at the given position.
     * @param pos position to replace at
     * @param element element to replace in the array buffer
     * @return The old element
     */
    public E replace(int pos, E element) {
        if (pos < 0 ) pos =  length + pos;
        if (pos < 0) throw new IndexOutOfBoundsException(pos + " is less then 0");
        if (pos >= length) throw new IndexOutOfBoundsException(pos + " is more then " + length);

        int index =  pos + start;
        if (index >= elements.length) index -= elements.length;

        E oldElement = elements[index];
        elements[index] = element;

        return oldElement;
    }

    /**
     * Removes head.
     * @return previous head
     */
    @Override
    public E remove() {
        return removeHead();
    }

    public E removeHead() {
        if (length == 0) return null;

        E e = elements[start];

        elements[start] = null;
        start++;
        if (start == elements.length) start = 0;
        length--;

        return e;
    }

    public E removeTail() {
        if (length == 0) return null;

        return remove(-1);
    }

    public List<E> removeAll() {
        List<E> removedList = new ArrayList<E>(size());
        E item;
        // Drains from the head until remove() returns null; since null also means empty, a stored
        // null ends the drain early and stays in the buffer.
        do {
            item = remove();
            if (item != null) {
                removedList.add(item);
            }
        } while (item != null);
        return removedList;
    }

    @Override
    public E getFirst() {
        if (length == 0) return null;

        return elements[start];
    }

    public E get(int pos) {
        if (pos < 0) pos = length + pos;
        if (pos < 0) throw new IndexOutOfBoundsException(pos + " is less then 0");
        if (pos >= length) throw new IndexOutOfBoundsException(pos + " is more then " + length);

        int index = pos + start;
        if (index >= elements.length) index -= elements.length;

        return elements[index];
    }

    /**
     * Removes elements from buffer, this varies a bit from the collection specification in that it only
     * removes the first occurrence.
     * @param test Object to test
     * @return True if removed
     */
    @Override
    public boolean remove(Object test) {

        for (Iterator<E> it = iterator(); it.hasNext();) {
            E elem = it.next();
            if (elem.equals(test)){
                it.remove();
                return true;
            }
        }



        return false;
    }

    public E remove(int pos) {

        if (pos < 0 ) pos =  length + pos;
        if (pos < 0) throw new IndexOutOfBoundsException(pos + " is less then 0");
        if (pos >= length) throw new IndexOutOfBoundsException(pos + " is more then " + length);

        int index =  pos + start;
        if (index >= elements.length) index -= elements.length;

        E element = elements[index];

        // Removing the head only advances start and removing the last element only shrinks length,
        // so neither copies anything.
        if (pos == 0) {
            start++;

            if (start == elements.length) start = 0;
        } else if (pos < length - 1) {
            // index < pos means the target is in the wrapped lower run, so the elements after it
            // shift one slot down. Example: capacity 5, start 3, length 4 (slots 3,4,0,1), pos 2
            // gives index 0 and moves slot 1 to 0.
            if (index < pos) {
                System.arraycopy(elements,index + 1,elements,index ,length - pos - 1);
            } else {
                // Otherwise the elements before the target run contiguously from start, so they
                // shift up and start advances without wrapping. Same buffer, pos 1: index 4, slot
                // 3 moves to 4, start becomes 4.
                System.arraycopy(elements,start,elements,start + 1, pos);
                start++;
            }
        }


        length--;
        return element;
    }

    public int indexOf(Object o) {
        // Iterates logical positions, so the result is usable with get, not an array slot.
        ArrayBufferIterator it = new ArrayBufferIterator(length);

        while (it.hasNext()) {
            if (it.next().equals(o)) return it.pos;
        }

        return -1;
    }

    @Override
    public boolean contains(Object o) {
        for(E e: this) {
            if (e.equals(o)) return true;
        }

        return false;
    }

    @Override
    public Iterator<E> iterator() {
        return new ArrayBufferIterator(length);
    }

    @Override
    public Object[] toArray() {
        Object arr[] = new Object[length];
        return toArray(arr);
    }

    @Override
    public <T> T[] toArray(T[] ts) {
        T[] arr = ts;
        if (arr.length < length) {
            arr = (T[]) Array.newInstance(arr.getClass().getComponentType(),length);
        }


        // Wrapped contents are copied in two runs. Example: capacity 5, start 3, length 4 copies
        // slots 3-4, then slots 0-1.
        if (length + start > elements.length) {
            int lengthFirst = elements.length - start;
            System.arraycopy(elements, start, arr, 0, lengthFirst);
            System.arraycopy(elements, 0, arr, lengthFirst, length - lengthFirst);
        } else {
            System.arraycopy(elements, start, arr, 0, length);
        }

        return arr;
    }

    @Override
    public boolean containsAll(Collection<?> objects) {
        for(Object obj: objects) {
            if (!contains(obj)) return false;
        }

        return true;
    }

    @Override
    public boolean addAll(Collection<? extends E> ts) {
        for(E e: ts) {
            add(e);
        }

        return true;
    }

    @Override
    public boolean removeAll(Collection<?> objects) {
        throw new UnsupportedOperationException("Cannot remove from middle");
    }

    @Override
    public boolean retainAll(Collection<?> objects) {
        throw new UnsupportedOperationException("Cannot remove from middle");
    }

    @Override
    public void clear() {
        for(int i = 0; i < elements.length; i++) {
            elements[i] = null;
        }

        start = 0;
        length = 0;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        boolean isFirst = true;
        for(E elem: this) {
            if (isFirst) {
                isFirst = false;
            } else {
                builder.append(",");
            }
            builder.append(elem);
        }

        builder.append("]");

        return builder.toString();
    }

    private class ArrayBufferIterator implements Iterator<E> {
        protected int itLength;
        protected int pos = -1;

        private ArrayBufferIterator(int itLength) {
            this.itLength = itLength;
        }

        @Override
        public boolean hasNext() {
            return pos + 1 < itLength;
        }

        @Override
        public E next() {
            checkForChange();
            if (!hasNext()) throw new IndexOutOfBoundsException("No next element, at end");
            pos++;
            return get(pos);
        }

        @Override
        public void remove() {
            checkForChange();
            // The next element slides into pos, so pos steps back and itLength shrinks to match
            // the buffer, keeping checkForChange satisfied.
            ArrayBuffer.this.remove(pos);
            pos--;
            itLength--;
        }


        /**
         * Detection is by size only, so replace() or an add that evicts from a full buffer goes
         * unnoticed.
         */
        private void checkForChange() throws ConcurrentModificationException {
            if (itLength != ArrayBuffer.this.length ) throw new ConcurrentModificationException("ArrayBuffer has changed");
        }
    }
}
