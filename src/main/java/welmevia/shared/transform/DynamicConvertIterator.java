/*
 * Iterator that converts each element to type, fetching the converter from the locator on first
 * use.
 */
package welmevia.shared.transform;

import welmevia.shared.util.WrappedException;

import java.util.Iterator;

public class DynamicConvertIterator<T> implements Iterator<T> {

    private final TransformLocator locator;
    private final Iterator it;
    private final Class<T> type;
    private Converter converter;

    public DynamicConvertIterator(TransformLocator locator, Iterator it, Class<T> type) {
        this.locator = locator;
        this.it = it;
        this.type = type;
    }

    public boolean hasNext() {
        return it.hasNext();
    }

    public T next() {
        try {
            Object next = it.next();
            if(next == null){
                // Null elements are returned as null and never trigger the converter lookup.
                return null;
            }
            if(converter == null){
                // The converter is chosen from the class of the first non-null element and reused,
                // so later elements of another class still go through it.
                converter = locator.findTransform(next.getClass(), type);
            }
            Object result = converter.fromSource(next);
            // type.cast throws ClassCastException if the converter's result is not of the target
            // type.
            return type.cast(result);
        } catch (TransformException e) {
            throw new WrappedException(e);
        }
    }

    public void remove() {
        it.remove();
    }
}
