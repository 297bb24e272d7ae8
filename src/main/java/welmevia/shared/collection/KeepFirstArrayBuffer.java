package welmevia.shared.collection;

/**
 * An ArrayBuffer that keeps the elements added first: once full, further adds are refused
 * instead of dropping an older element. remove and getFirst work on the head, or on the tail
 * after removeFromTail.
 */
public class KeepFirstArrayBuffer<E> extends ArrayBuffer<E> {
    private boolean removeFromTail;

    public KeepFirstArrayBuffer(int bufferLength) {
        super(bufferLength, false);
    }

    public KeepFirstArrayBuffer<E> removeFromTail() {
        removeFromTail = true;
        return this;
    }

    public KeepFirstArrayBuffer<E> removeFromHead() {
        removeFromTail = false;
        return this;
    }

    @Override
    public boolean add(E e) {
        if (size() == bufferSize()) {
            return false;
        }
        return super.add(e);
    }

    @Override
    public E remove() {
        return removeFromTail ? removeTail() : removeHead();
    }

    @Override
    public E getFirst() {
        if (isEmpty()) return null;
        return removeFromTail ? get(-1) : get(0);
    }
}
