/*
 * Wraps a ReentrantLock. use waits at most waitMills milliseconds and returns false on timeout or
 * interrupt without running f. take waits without limit and returns f's result.
 */
package welmevia.shared.concurrent.extensions

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

class ThreadLock(val waitMills: Int = 0) {
    private val lock = ReentrantLock()
    fun use(f: () -> Unit): Boolean {
        return try {
            // With the default of 0 there is no wait, so this succeeds only if the lock is free or
            // this thread already holds it.
            if (lock.tryLock(waitMills.toLong(), TimeUnit.MILLISECONDS)) {
                try {
                    f()
                } finally {
                    lock.unlock()
                }
                true
            } else {
                false
            }
        } catch (ex: InterruptedException) {
            false
        }
    }
    fun <T> take(f: () -> T): T {
        lock.lock()
        return try {
            f()
        } finally {
            lock.unlock()
        }
    }
}
