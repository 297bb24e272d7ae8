/*
 * Wraps a DiScope for one pathed key during a request. The first getInstance asks the scope for
 * the instance and caches it, so later calls reuse the cached instance. Load listeners collected
 * here are handed to the scope. Commit, rollback and release of the cached instance are passed to
 * the scope, and release clears the cache so the next getInstance asks the scope again.
 */
package welmevia.shared.di;

import java.util.LinkedList;
import java.util.List;

public class DiPathedAdaptor<T> implements DiManaged {
    private final DiPathedTuple path;
    final DiScope scope;
    private final DiAdaptorStore localStore;
    private final DiConverter converter;

    // Request data
    private Object instance;
    /**
     * Listeners only reach the scope through getInstance, so any listener added after the instance
     * is cached has no effect until release clears it.
     */
    private List<DiLoadListener> listeners = new LinkedList<DiLoadListener>();

    public DiPathedAdaptor(DiPathedTuple path, DiScope scope, DiAdaptorStore localStore, DiConverter converter) {
        this.path = path;
        this.scope = scope;
        this.localStore = localStore;
        this.converter = converter;
    }

    @Override
    public String toString() {
        return String.format("PathedAdaptor(%s)", path);
    }

    public DiPathedTuple getPath() {
        return path;
    }

    public DiConverter getConverter() {
        return converter;
    }

    public void addLoadListener(DiLoadListener listener) {
        listeners.add(listener);
    }

    public List<Object> getAllInstances() {
        return scope.getAllInstances();
    }

    public Object getInstance(DiSession session) throws DiTransientException {

        // If the scope returns null, nothing is cached and the next call asks the scope again.
        if (instance == null) {
            // The scope runs under a session namespaced to this path and backed by the local
            // store, with this adaptor recorded as the session's active adaptor.
            DiSession namespacedSession = session.namespaced(path.getNamespace(), localStore);
            namespacedSession.activeAdaptor = this;

            try {
                instance = scope.getInstance(namespacedSession, listeners);
            }
            catch (DiFatalException fatalEx) {
                // The fatal exception is rethrown unchanged, leaving the cache empty.
                throw fatalEx;
            }
        }

        return instance;
    }

    public void reset() {
        scope.reset();
    }

    public Object getNewInstance(DiSession session) throws DiTransientException {
        // Builds a new object straight from the scope's adaptor, bypassing the cache, the scope's
        // lifecycle and the load listeners.
        return scope.getAdaptor().newInstance(session);
    }

    public void commit() throws DiTransientException {
        if (instance != null) {
            scope.commit(instance);
        }
    }

    public void rollback() throws DiTransientException {
        if (instance != null) {
            scope.rollback(instance);
        }
    }

    public void release() throws DiTransientException {
        if (instance != null) {
            // The instance is cleared only after the scope's release returns; if that release
            // throws, the instance stays cached.
            scope.release(instance);
            instance = null;
        }
    }

    public void shutdownScope() throws DiTransientException {
        scope.shutdown();
    }
}
