/*
 * Lazily computes a value by trying a list of callables in order and caching the first result,
 * until reset clears the loaded flag. getValue uses double-checked locking on the volatile loaded
 * flag, so concurrent first callers run load only once. setValue supplies a value directly and
 * marks it loaded.
 */
package welmevia.shared.concurrent;

import welmevia.shared.util.FatalException;

import java.util.LinkedList;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public class Loaded<T, E extends Exception> implements Callable< T> {

    protected static final Logger log = Logger.getLogger(Loaded.class);
    private final Object lock = new Object();
    private final LinkedList<Callable<? extends T>> callables = new LinkedList<>();
    private final Class<E> exType;
    private volatile T value;
    private volatile boolean loaded = false;

    public Loaded(Class<E> exType, Callable<? extends T>... callables) {
        this.exType = exType;
        for (Callable<? extends T> callable : callables) {
            addCall(callable);
        }
    }

    /**
     * Starts already loaded with the given value and no callables.
     */
    public Loaded(T value) {
        this((Class<E>) null, new Callable[0]);
        setValue(value);
    }

    public Loaded<T, E> clearCallables() {
        synchronized (lock) {
            callables.clear();
        }
        return this;
    }

    public Loaded<T, E> pushCall(Callable<? extends T> callable) {
        synchronized (lock) {
            callables.addFirst(callable);
        }
        return this;
    }

    public Loaded<T, E> addCall(Callable<? extends T> callable) {
        synchronized (lock) {
            callables.add(callable);
        }
        return this;
    }

    public Loaded<T, E> setValue(T value) {
        synchronized (lock) {
            this.value = value;
            this.loaded = true;
        }
        return this;
    }

    /**
     * Keeps the old value, and the next getValue calls load again.
     */
    public Loaded<T, E> reset() {
        synchronized (lock) {
            this.loaded = false;
        }
        return this;
    }

    public T getValue() throws E {
        if (!loaded) {
            synchronized (lock) {
                if (!loaded) {
                    this.value = load();
                    this.loaded = true;
                }
            }
        }
        return value;
    }

    public T get() throws E {
        return getValue();
    }

    public T call() throws Exception {
        return getValue();
    }

    /**
     * Called from getValue under lock, so the callables cannot change during iteration. Returns
     * the result of the first callable that does not throw; later callables are tried only after
     * earlier ones fail. With no callables, the current value is returned unchanged, which after
     * reset is the previously cached one. If all fail, the last exception is rethrown as E when it
     * is an E, and otherwise wrapped by FatalException.
     */
    protected T load() throws E {
        Exception lastEx = null;
        for (Callable<? extends T> callable : callables) {
            try {
                return callable.call();
            } catch (Exception ex) {
                log.warn("Cached Loaded Error, " + ex.getMessage());
                lastEx = ex;
            }
        }

        if (lastEx == null) {
            return value;
        }

        if (exType.isInstance(lastEx)) {
            throw exType.cast(lastEx);
        }

        throw FatalException.wrap(lastEx);
    }

}
