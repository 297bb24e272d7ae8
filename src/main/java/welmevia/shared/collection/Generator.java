/*
 * Steps through elements one next() call at a time, and is also a Closable.
 */
package welmevia.shared.collection;

import welmevia.shared.util.Closable;
import welmevia.shared.util.WrappedException;

public interface Generator<T> extends Closable {
    T next() throws WrappedException;
}
