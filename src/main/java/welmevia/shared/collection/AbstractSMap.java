/*
 * An SMap that holds nothing: writes are discarded, lookups return null or false, the key set is
 * empty and size is zero, so subclasses override only what they support.
 */
package welmevia.shared.collection;

import welmevia.shared.transform.TransformException;

import java.util.Collection;
import java.util.Collections;

public class AbstractSMap implements SMap{

    @Override
    public void put(String name, Object value) throws TransformException {

    }

    @Override
    public <T> T get(String name, Class<T> type) throws TransformException {
        return null;
    }

    @Override
    public Object getRaw(String name) {
        return null;
    }

    @Override
    public <T> T require(String name, Class<T> type) throws TransformException {
        // Since no key is ever present, every call fails, while get returns null for the same
        // lookup.
        throw new TransformException("Not found");
    }

    @Override
    public boolean hasKey(String name) {
        return false;
    }

    @Override
    public Collection<String> getKeys() {
        return Collections.emptySet();
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public int size() {
        return 0;
    }
}
