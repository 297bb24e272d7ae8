/*
 * A gate kept as a boolean BlockingVar: true means blocked, and await returns once unblock sets it
 * to false.
 */
package welmevia.downloader.util

class AtomicBarrier(blocked: Boolean = true) : BlockingVar<Boolean>(blocked) {

    fun await() {
        waitFor(false)
    }

    fun awaitQuiet(): Boolean {
        return waitForQuiet(false)
    }

    val isBlocked get() = value

    fun block() {
        value = true
    }

    fun unblock() {
        value = false
    }
}
