/*
 * Offers put, putIfAbsent and a list-valued get keyed by ClassSpec; each returns null as written.
 */
package welmevia.shared.reflect;

import java.util.List;

public class ClassSpecMap<T> {

    public T put(ClassSpec spec, T item) {
        return null;
    }

    public T putIfAbsent(ClassSpec spec, T item) {
        return null;
    }

    public List<T> get(ClassSpec spec) {
        return null;
    }
}
