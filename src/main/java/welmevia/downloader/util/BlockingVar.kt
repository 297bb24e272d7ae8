/*
 * Holds one value that threads can read, set and wait on. Each set takes the lock, swaps the
 * value, tells the change listeners the old and new values, and wakes every waiting thread. The
 * waiting methods loop on the shared condition until the value equals the one asked for, checking
 * it again after each wake-up.
 */
package welmevia.downloader.util

import welmevia.shared.kotlin.extensions.ObservableVal
import welmevia.shared.kotlin.extensions.ObservableVar

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock

open class BlockingVar<T>(init: T) : ConcurrentVal<T>,
        ObservableVar<T>, ObservableVal<T> {

    private val listeners = ObserverList<T>()
    private val lock = ReentrantLock()
    private val condition = lock.newCondition()
    @Volatile
    override var value: T = init
        set(v) {
            // Listeners run while the lock is held, so a slow listener delays every other setter
            // and waiter.
            lock.withLock {
                val old = field
                field = v
                listeners.notify(old, v)
                condition.signalAll()
            }
        }

    override fun onChange(f: (T, T) -> Unit) {
        listeners.add(f)
    }

    fun notifyListeners() {
        // Passes the current value as both old and new, so listeners run again without any change.
        listeners.notify(value, value)
    }

    override fun waitForValue(): T {
        lock.withLock {
            // Returns after the next signal, which every set sends, even one that does not change
            // the value. The value is read after the lock is released.
            condition.await()
        }
        return value
    }

    override infix fun waitFor(check: T) {
        lock.withLock {
            while (value != check) {
                condition.await()
            }
        }
    }

    /**
     * Returns true once the value equals check. Returns false if
     * interrupted.
     */
    override fun waitForQuiet(check: T): Boolean {
        return when {
            // This check skips the lock; value is volatile, so the read sees the latest set.
            value == check -> true
            else -> try {
                lock.withLock {
                    while (value != check) {
                        condition.await()
                    }
                }
                true
            }
            catch (ignore: InterruptedException) {
                false
            }
        }
    }

    /**
     * The timeout bounds both acquiring the lock and waiting for the value to equal check.
     */
    @Throws(InterruptedException::class)
    override fun waitFor(time: Long, timeUnit: TimeUnit, check: T): Boolean {
        return when {
            value == check -> true
            else -> {
                // The deadline is fixed before tryLock, so time spent getting the lock comes out
                // of the wait. For example, with 100 ms given and 30 ms to get the lock, about 70
                // ms of waiting is left.
                val deadline = System.nanoTime() + timeUnit.toNanos(time)
                if (lock.tryLock(time, timeUnit)) {
                    try {
                        while (value != check) {
                            val remaining = deadline - System.nanoTime()
                            if (remaining <= 0L) return false
                            condition.awaitNanos(remaining)
                        }
                    } finally {
                        lock.unlock()
                    }
                    true
                }
                else false
            }
        }

    }

    override fun toString(): String {
        return value.toString()
    }
}
