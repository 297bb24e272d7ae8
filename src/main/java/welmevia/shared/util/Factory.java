/*
 * Supplies instances whose work the caller commits or rolls back; also Closable.
 */
package welmevia.shared.util;

import welmevia.shared.di.DiTransientException;

public interface Factory <T> extends Closable {
    T getInstance() throws DiTransientException;
    void commit() throws DiTransientException;
    void rollback();
}
