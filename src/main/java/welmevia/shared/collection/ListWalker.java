/*
 * Steps through a list with a ListIterator while counting pos, the number of elements consumed,
 * and remembering the last one returned. peek reads ahead by stepping forward and back, so it
 * changes neither pos nor current; rewind steps back one and lowers pos but leaves current as it
 * was.
 */
package welmevia.shared.collection;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.jetbrains.annotations.Nullable;

/**
 * A tracking iterartor that can return position of walk.
 * Also has peek method for looking ahead without iterating.
 */
public class ListWalker<T> implements Iterator<T> {

    private final List<T> list;
    private int pos;
    private ListIterator<T> it;
    private T current;

    /**
     * Brackets the element at pos, which is the next one next would return: after one next over
     * [a, b, c] it prints [a,(b),c]; once all are consumed nothing is bracketed.
     */
    public String toString() {
        StringBuilder builder = new StringBuilder("[");
        Iterator<T> sit = list.iterator();
        for (int i=0; i<list.size(); i++) {
            T next = sit.next();
            if (i==pos) {
                builder.append("(").append(next).append(")");
            } else {
                builder.append(next);
            }
            if (i+1<list.size()) builder.append(",");
        }
        return builder.append("]").toString();
    }

    public static <T> ListWalker<T> wrap(List<T> list) {
        return new ListWalker<T>(list);
    }

    public static <T> ListWalker<T> wrap(Iterable<T> it) {
        return new ListWalker<T>(Lists.toList(it));
    }

    public ListWalker(List<T> list) {
        this.list = list;
        it = list.listIterator();
    }

    @Override
    public boolean hasNext() {
        return it.hasNext();
    }

    /**
     * Returns the item last returned by {@link #next()}.
     */
    @Nullable
    public T current() {
        return current;
    }

    @Override
    public T next() {
        current = it.next();
        pos++;
        return current;
    }

    public T peek() {
        // Returns null at the end, which looks the same as a null element.
        if (!it.hasNext()) return null;
        T item = it.next();
        it.previous();
        return item;
    }

    public ListWalker<T> rewind() {
        // ListIterator.previous throws NoSuchElementException when nothing has been consumed.
        it.previous();
        pos--;
        return this;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    public int size() {
        return list.size();
    }

    public int getPos() {
        return pos;
    }

    /**
     * Counts the elements that next has not yet returned.
     */
    public int remaining() {
        return size() - pos;
    }

}
