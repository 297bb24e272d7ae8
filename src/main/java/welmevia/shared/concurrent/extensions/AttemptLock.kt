/*
 * Runs f only when no other call is inside it, and returns false at once instead of waiting. A
 * nested use from inside f also returns false.
 */
package welmevia.shared.concurrent.extensions

import java.util.concurrent.atomic.AtomicBoolean

class AttemptLock {
    private val lock = AtomicBoolean(false)

    fun use(f: () -> Unit): Boolean {
        return if (lock.compareAndSet(false, true)) {
            try {
                f()
            } finally {
                lock.set(false)
            }
            true
        } else {
            false
        }
    }
}
