/*
 * Keeps an int counter that next() advances and wraps within a range, and set() moves to any value
 * inside the range. isNew() reports whether either call has happened yet. Both writers are
 * synchronized, while get() and isNew() read volatile fields without locking.
 */
package welmevia.shared.concurrent;

import java.io.Serializable;

public class AtomicIntegerCycle implements Serializable {
    private final int minValue;
    private final int maxValue;
    private volatile int value;
    private volatile boolean unchanged;

    public AtomicIntegerCycle() {
        this(0);
    }

    public AtomicIntegerCycle(int initValue) {
        this(initValue, initValue, Integer.MAX_VALUE);
    }

    public AtomicIntegerCycle(int minValue, int maxValue) {
        this(minValue, minValue, maxValue);
    }

    public AtomicIntegerCycle(int initValue, int minValue, int maxValue) {
        this.unchanged = true;
        this.value = initValue;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    /**
     * Wraps before incrementing, so returned values run from minValue+1 to maxValue. With range
     * 0..3 and value 3, value becomes 0 and 1 is returned. The one-argument constructor sets
     * minValue to initValue, so new AtomicIntegerCycle() returns 1 first.
     */
    public synchronized int next() {
        if (value == maxValue) {
            value = minValue;
        }
        unchanged = false;
        return ++value;
    }

    public int get() {
        return value;
    }

    public boolean isNew() {
        // true until the value is changed by next() or set()
        return unchanged;
    }

    public synchronized void set(int value) {
        // Both bounds are inclusive; a rejected value changes neither the value nor the unchanged
        // flag.
        if (value >= minValue && value <= maxValue) {
            unchanged = false;
            this.value = value;
        } else {
            throw new IllegalArgumentException(String.format("value:%,d is out of range [%,d-%,d]", value, minValue, maxValue));
        }
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
