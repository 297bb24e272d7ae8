/*
 * Caches the last value from measure and, on each updateMessure, compares the new value with it to
 * call onIncrease, onDecrease or onSame.
 */
package welmevia.shared.concurrent;

import java.util.concurrent.locks.ReentrantLock;

public abstract class LazyMeasure<T extends Comparable> {

    private final ReentrantLock lock = new ReentrantLock();
    private volatile T last;

    public LazyMeasure() {
    }

    public LazyMeasure(T current) {
        this.last = current;
    }

    public final T get() {
        return last;
    }

    /**
     * tryLock lets only one thread measure at a time, and a caller that finds the lock held skips
     * measuring and gets the cached value. No hook runs on the first measurement while last is
     * null. For example, last 5 and new 3 give compareTo > 0 and call onDecrease(5, 3).
     */
    public final T updateMessure() {
        try {
            if (lock.tryLock()) {
                T current = measure();
                if (last != null) {
                    int change = last.compareTo(current);
                    if (change > 0) {
                        onDecrease(last, current);
                    } else if (change < 0) {
                        onIncrease(last, current);
                    } else {
                        onSame(current);
                    }
                }
                last = current;
            }
        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
        return last;
    }

    public abstract T measure();

    public void onIncrease(T last, T current) {

    }

    public void onDecrease(T last, T current) {

    }

    public void onSame(T current) {

    }
}
