/*
 * Holds a lazily loaded value that is filled from an ordered list of Callables the first time it
 * is read. After reset() it is filled again on the next read. setValue() bypasses loading, and
 * every change to the list, the value or the loaded flag happens under one private lock.
 * getValue() reads without locking once loaded is true.
 */
package welmevia.shared.concurrent;

import welmevia.shared.collection.MutableRef;
import welmevia.shared.collection.Resetable;
import welmevia.shared.util.FatalException;

import java.util.LinkedList;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public class Cached<T> implements Callable<T>, MutableRef<T>, Resetable {
    protected static final Logger log = Logger.getLogger(Cached.class);

    private final Object lock = new Object();

    /**
     * Tried front to back by load(); pushCall puts an entry at the front and addCall at the back.
     */
    private final LinkedList<Callable<? extends T>> callables = new LinkedList<>();
    private volatile T value;
    private volatile boolean loaded = false;

    public static <T> Cached<T> wrap(T value) {
        return new Cached<>(value);
    }

    public static <T> Cached<T> value(T value) {
        return new Cached<>(value);
    }

    protected Cached() {
        this(new Callable[]{null});
    }

    public Cached(Callable<? extends T>... callables) {
        for (Callable<? extends T> callable : callables) {
            addCall(callable);
        }
    }

    /**
     * Marks the value as loaded, so no Callable runs until reset(); with an empty list, a reload
     * after reset() gives back this same value.
     */
    public Cached(T value) {
        setValue(value);
    }

    public Cached<T> clearCallables() {
        synchronized (lock) {
            this.callables.clear();
        }
        return this;
    }

    public Cached<T> pushCall(Callable<? extends T> callable) {
        synchronized (lock) {
            this.callables.addFirst(callable);
        }
        return this;
    }

    public Cached<T> addCall(Callable<? extends T> callable) {
        synchronized (lock) {
            this.callables.add(callable);
        }
        return this;
    }

    @Override
    public Cached<T> setValue(T value) {
        synchronized (lock) {
            this.value = value;
            loaded = true;
        }

        return this;
    }

    @Override
    public void reset() {
        synchronized (lock) {
            // Keeps the old value, which load() falls back to when the list is empty.
            loaded = false;
        }
    }

    public T getValue() {
        // Double-checked: the volatile flag makes the unlocked fast path see a value written under
        // the lock, and the second check stops two waiting threads from both loading.
        if (!loaded) {
            synchronized (lock) {
                if (!loaded) {
                    value = load();
                    loaded = true;
                }
            }
        }

        return value;
    }

    @Override
    public T get() {
        return getValue();
    }

    @Override
    public T call() throws Exception {
        return getValue();
    }

    /**
     * The first Callable that returns without throwing wins, even if it returns null, and later
     * ones are skipped. Each failure is logged, and if all fail the last exception is rethrown
     * wrapped. An empty list returns the current value.
     */
    protected T load() {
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

        throw FatalException.wrap(lastEx);
    }
}
