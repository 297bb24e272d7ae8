package welmevia.shared.collection;

import java.util.Collections;
import java.util.Iterator;

public final class Iterators {

    /**
     * Yields the item once, even when it is null.
     */
    public static <T> Iterator<T> singleton(T item) {
        return Collections.singleton(item).iterator();
    }

    public static <T> Iterator<T> empty() {
        return new NullIterator<T>();
    }
}
