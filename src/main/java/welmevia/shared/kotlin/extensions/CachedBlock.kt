/*
 * Caches a block's result: invoke reruns the block and stamps lastRun with time() only when the
 * timeout reports lastRun has passed, and run simply delegates to invoke.
 */
package welmevia.shared.kotlin.extensions

import welmevia.shared.util.TimeDelta

class CachedBlock<T>(val timeout: TimeDelta, val block: () -> T) : Runnable {
    var lastRun: Long = 0
    var lastValue: T? = null

    fun markStale() { lastRun = 0 }
    override fun run() { invoke() }
    operator fun invoke(): T {
        if (timeout.hasTimePassed(lastRun)) {
            lastRun = time()
            lastValue = block()
        }
        // The stored result is returned as is, null included
        @Suppress("UNCHECKED_CAST")
        return lastValue as T
    }
}
