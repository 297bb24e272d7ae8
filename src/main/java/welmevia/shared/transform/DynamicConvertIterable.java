/*
 * Iterable that converts elements to a target class without a fixed converter; each iterator is a
 * DynamicConvertIterator that asks the TransformLocator for one.
 */
package welmevia.shared.transform;

import java.util.Iterator;

public class DynamicConvertIterable<T> implements Iterable<T> {

    private final TransformLocator locator;
    private final Iterable itable;
    private final Class<T> type;

    public DynamicConvertIterable(TransformLocator locator, Iterable itable, Class<T> type) {
        this.locator = locator;
        this.itable = itable;
        this.type = type;
    }

    @Override
    public Iterator<T> iterator() {
        return new DynamicConvertIterator(locator,itable.iterator(), type);
    }
}
