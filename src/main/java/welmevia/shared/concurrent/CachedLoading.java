/*
 * Lazily loads a value through the subclass's load(), and loads it again whenever isStale() says
 * so or after reset(). call() checks outside and then inside a lock, so concurrent callers trigger
 * one load. get() turns failures into a fallback to the previous value when one exists.
 */
package welmevia.shared.concurrent;

import welmevia.shared.collection.Ref;
import welmevia.shared.collection.Resetable;

import java.io.Serializable;
import java.util.concurrent.Callable;

/**
 * A Ref that loads its value lazily and reloads it when stale.
 */
public abstract class CachedLoading<T extends java.io.Serializable> implements Serializable, Ref<T>, Callable<T>, Resetable {
    private volatile T value;
    private volatile boolean loaded = false;

    protected CachedLoading() {
    }

    protected CachedLoading(T value) {
        this.value = value;
        this.loaded = true;
    }

    protected boolean isStale() throws Exception {
        // override this method to add a reload condition
        return false;
    }

    protected abstract T load() throws Exception;

    protected void onAfterLoad() {
    }

    protected void onAfterReset() {
    }

    @Override
    public synchronized void reset() {
        loaded = false;
        // Clearing the value as well as the flag means a failed load after a reset cannot fall
        // back to stale data in get().
        value = null;
        onAfterReset();
    }

    @Override
    public T call() throws Exception {
        T current = value;
        if (!loaded || isStale()) {
            synchronized (this) {
                // isStale() is asked again under the lock, because another thread may have
                // reloaded while this one waited.
                if (!loaded || isStale()) {
                    value = load();
                    loaded = true;
                    onAfterLoad();
                }
                current = value;
            }
        }

        return current;
    }

    @Override
    public T get() {
        try {
            return call();
        } catch (Exception ex) {
            // A load that throws leaves both fields untouched, so after an earlier success loaded
            // is still true and the older value is returned. Before any success, or after reset(),
            // the failure surfaces wrapped.
            if (loaded) {
                return value;
            }
            throw new IllegalStateException(ex);
        }
    }
}
