/*
 * Lets a caller through only when the key-value store reports the caller's own identity as the
 * key's holder. The identity is the thread id joined to the local host address, so any other
 * thread or host counts as a different holder; close() releases nothing.
 */
package welmevia.shared.concurrent;

import welmevia.shared.keyvaluestore.KeyValueStore;
import welmevia.shared.util.IpAddress;

import java.io.IOException;

public class AllowOnlyOneGate implements Gate {
    private final KeyValueStore keyStore;

    public AllowOnlyOneGate(KeyValueStore keyStore) {
        this.keyStore = keyStore;
    }

    @Override
    public boolean open(String key) {
        String localKey = Thread.currentThread().getId() + ":" + IpAddress.getLocalHost().toString();
        try {
            // The stored key is never removed here, so the verdict rests on what putAndGet
            // returns; an IOException from the store counts as a refusal.
            String holderKey = keyStore.putAndGet(key, localKey);
            if (!localKey.equals(holderKey)) {
                return false;
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void close() {
        // nothing to do
    }
}
