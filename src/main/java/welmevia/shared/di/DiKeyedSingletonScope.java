/*
 * Keeps one nested DiSingletonScope per key, where the key comes from keyAdaptor evaluated against
 * the requesting session and every nested scope builds values with the same valueAdaptor. Requests
 * are routed to the nested scope for their key. Commit and rollback go to any nested scope whose
 * current instance equals the given object. Shutdown releases each nested instance, while release
 * on this scope does nothing.
 */
package welmevia.shared.di;

import welmevia.shared.collection.CollectionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class DiKeyedSingletonScope<T> extends DiScope {
    /**
     * Maps each key object from keyAdaptor to its nested scope, with an initial capacity of 10;
     * the concurrent map lets threads request different keys at once.
     */
    private final ConcurrentMap<Object, DiSingletonScope> scopeMap = new ConcurrentHashMap<Object, DiSingletonScope>(10);
    private final DiInstanceFactory<?> keyAdaptor;
    private final DiAdaptor valueAdaptor;

    public DiKeyedSingletonScope(DiInstanceFactory<?> keyAdaptor, DiAdaptor valueAdaptor) {
        this.keyAdaptor = keyAdaptor;
        this.valueAdaptor = valueAdaptor;
    }

    @Override
    public boolean isStartupListeningAllowed() {
        return true;
    }

    @Override
    public List<Object> getAllInstances() {
        List<Object> objects = new ArrayList<Object>(scopeMap.size());
        for (DiSingletonScope scope : scopeMap.values()) {
            Object instance = scope.getInstance();
            if (instance != null) {
                objects.add(instance);
            }
        }

        return objects;
    }

    @Override
    public Object getInstance(DiSession session, List<DiLoadListener> listenerList) throws DiTransientException {
        // Note: We may create multiple singlestons with the same key
        //   during a race condition. This should only happen once
        //   and it will still return one instance to both threads
        Object scopeKey = keyAdaptor.newInstance(session);
        // A new nested scope is built on every call, but the instance is read from whatever
        // CollectionUtil.putIfAbsent returns, not from singletonScope.
        DiSingletonScope singletonScope = new DiSingletonScope(valueAdaptor);
        DiSingletonScope currentScope = CollectionUtil.putIfAbsent(scopeMap, scopeKey, singletonScope);

        // The load listeners are handed to the nested scope, which applies them when it produces
        // the instance.
        Object instance = currentScope.getInstance(session, listenerList);

        return instance;
    }

    @Override
    public void reset() {
        scopeMap.clear();
    }

    @Override
    public void commit(Object instance) throws DiTransientException {
        for (DiSingletonScope scope : scopeMap.values()) {
            // Matching uses equals, so the instance must not be null, and an equal instance cached
            // under several keys is committed by each matching scope.
            if (instance.equals(scope.getInstance())) {
                scope.commit(instance);
            }
        }
    }

    @Override
    public void rollback(Object instance) throws DiTransientException {
        for (DiSingletonScope scope : scopeMap.values()) {
            if (instance.equals(scope.getInstance())) {
                scope.rollback(instance);
            }
        }
    }

    @Override
    public void release(Object instance) throws DiTransientException {
        // keyed scopes are nested so release happends in the singleton scopes
    }

    @Override
    public void shutdown() throws DiTransientException {
        // Shutdown releases each cached instance but leaves the map entries in place; only reset
        // empties the map.
        for (DiSingletonScope scope : scopeMap.values()) {
            Object instance = scope.getInstance();
            if (instance != null) {
                scope.release(instance);
            }
        }
    }

    @Override
    public DiAdaptor getAdaptor() {
        return valueAdaptor;
    }
}
