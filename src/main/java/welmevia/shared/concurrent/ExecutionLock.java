/*
 * Merges concurrent calls that pass equal key data, so callers sharing a CallLock get one
 * execution's result or exception. Each key maps to a CallLock in a concurrent map while calls are
 * in flight, and every caller removes its own entry when it is done.
 */
package welmevia.shared.concurrent;

import welmevia.shared.collection.CollectionUtil;
import welmevia.shared.collection.Tuple;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

public class ExecutionLock {
    private final ConcurrentMap<Tuple, CallLock> locks = new ConcurrentHashMap<>();

    public <T> T executeOnce(Callable<T> action, Object... forData) throws Exception {
        // A fresh CallLock per call; it is used only if no lock is already held in the map for
        // this key.
        CallLock lock = new CallLock(action);

        final Tuple key = new Tuple(forData);
        lock = CollectionUtil.putIfAbsent(locks, key, lock);
        try {
            // Callers holding the same CallLock queue on its ReentrantLock. The first runs the
            // action and the rest reuse its stored outcome, so their own action arguments do not
            // run. For example, threads A and B both call with ("a", 1): A computes, B waits and
            // then returns A's result.
            return (T) lock.call();
        } finally {
            // Every caller removes the key when done, unless it now maps to a newer run's lock, so a
            // caller arriving after removal starts a new run.
            locks.remove(key, lock);
        }
    }

    /**
     * Convenience overloads that put the key data before the action and forward to the varargs
     * form.
     */
    public <T> T executeOnce(Object dataKey1, Callable<T> action) throws Exception {
        return executeOnce(action, dataKey1);
    }

    public <T> T executeOnce(Object dataKey1, Object dataKey2, Callable<T> action) throws Exception {
        return executeOnce(action, dataKey1, dataKey2);
    }

    public <T> T executeOnce(Object dataKey1, Object dataKey2, Object dataKey3, Callable<T> action) throws Exception {
        return executeOnce(action, dataKey1, dataKey2, dataKey3);
    }

    /**
     * One execution's shared outcome. The lock both serializes the waiters and publishes the
     * result; done guards against running twice.
     */
    private static class CallLock {
        private final Callable callable;
        private final ReentrantLock lock = new ReentrantLock();
        private volatile Object result;
        private volatile Exception resultEx;
        private volatile boolean done = false;

        private CallLock(Callable callable) {
            this.callable = callable;
        }

        public Object call() throws Exception {
            lock.lock();
            try {
                if (!done) {
                    try {
                        result = callable.call();
                    } catch (final Exception ex) {
                        // The exception is cached like a result, so every caller sharing this lock
                        // rethrows the same exception instance.
                        resultEx = ex;
                    }
                    done = true;
                }

                if (resultEx != null) {
                    throw resultEx;
                }

                return result;
            } finally {
                lock.unlock();
            }
        }
    }
}
