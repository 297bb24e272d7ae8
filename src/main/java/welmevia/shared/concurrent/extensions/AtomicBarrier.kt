/*
 * A gate for threads. await waits while the gate is blocked, block closes it, and unblock opens it
 * and wakes every waiter. isBlocked is read and written only under lock.
 */
package welmevia.shared.concurrent.extensions

import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock

class AtomicBarrier(blocked: Boolean = false) {

    private val lock = ReentrantLock()
    private val unblocked: Condition = lock.newCondition()
    private var isBlocked: Boolean = blocked

    fun await() {
        lock.use {
            while (isBlocked) {
                // The loop re-tests the flag after each wakeup, because a spurious wakeup or a new
                // block can leave it still true.
                unblocked.await()
            }
        }
    }

    /**
     * Returns false instead of throwing when the waiting thread is interrupted.
     */
    fun awaitQuiet(): Boolean {
        return lock.useQuiet {
            while (isBlocked) {
                unblocked.await()
            }
        }
    }

    fun isBlocked(): Boolean {
        return lock.take { isBlocked }
    }

    fun block() {
        lock.use {
            isBlocked = true
        }
    }

    fun unblock() {
        lock.use {
            isBlocked = false
            unblocked.signalAll()
        }
    }
}
