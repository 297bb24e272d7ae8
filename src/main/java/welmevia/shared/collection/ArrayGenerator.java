/*
 * Generator over an array that hands out its non-null entries in index order and then keeps
 * returning null; the cursor is never reset, so each instance makes one pass.
 */
package welmevia.shared.collection;

import welmevia.shared.util.WrappedException;

public class ArrayGenerator<T> implements Generator<T> {
    private int i = 0;
    private T[] arr;

    public ArrayGenerator(T[] arr) {
        this.arr = arr;
    }

    @Override
    public T next() throws WrappedException {
        // A null return means exhausted. Null array entries are skipped, so they are
        // never returned.
        while (i < arr.length && arr[i] == null) i++;
        if (arr.length <= i) return null;

        T value = arr[i];
        i++;
        return value;
    }

    public Class getComponentType() {
        return arr.getClass().getComponentType();
    }

    @Override
    public void close() {

    }

    @Override
    public String toString() {
        // Names the array's component type, such as Generator<String> for a String[].
        return String.format("Generator<%s>",getComponentType().getSimpleName());
    }
}
