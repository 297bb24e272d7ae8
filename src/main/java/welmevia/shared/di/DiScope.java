/*
 * Base type for instance lifecycles: obtaining, committing, rolling back, releasing and shutting
 * down instances, plus a per-scope side map for other cached data.
 */
package welmevia.shared.di;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public abstract class DiScope {

    /**
     * A concurrent map with an initial capacity of 1, filled only through getOr.
     */
    private final Map<Object, Object> extraData = new ConcurrentHashMap<Object, Object>(1);

    public abstract boolean isStartupListeningAllowed();

    public abstract List<Object> getAllInstances();

    public abstract Object getInstance(DiSession session, List<DiLoadListener> listenerList) throws DiTransientException;

    public abstract void reset();

    public abstract void commit(Object instance) throws DiTransientException;

    public abstract void rollback(Object instance) throws DiTransientException;

    public abstract void release(Object instance) throws DiTransientException;

    public abstract void shutdown() throws DiTransientException;

    public abstract DiAdaptor getAdaptor();

    public final <T> T getOr(Object key, Supplier<T> mapper) {
        // computeIfAbsent runs the supplier at most once while a key is mapped, but a null result
        // stores nothing, so the supplier runs again on the next call; the cast is unchecked, so
        // the caller's T must match the stored value.
        return (T) extraData.computeIfAbsent(key, (x) -> mapper.get());
    }
}
