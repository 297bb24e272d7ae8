/*
 * Decides by key whether a caller may go ahead, and is closed after the work. ALLOW_ALL and
 * ALLOW_NONE give fixed answers and have nothing to release.
 */
package welmevia.shared.concurrent;

import welmevia.shared.util.Closable;

public interface Gate extends Closable {
    boolean open(String key);

    Gate ALLOW_ALL = new Gate() {
        @Override
        public boolean open(String key) {
            return true;
        }

        @Override
        public void close() {
        }
    };

    Gate ALLOW_NONE = new Gate() {
        @Override
        public boolean open(String key) {
            return false;
        }

        @Override
        public void close() {
        }
    };
}
