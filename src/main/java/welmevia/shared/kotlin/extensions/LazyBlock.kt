package welmevia.shared.kotlin.extensions

/**
 * Runs block only while lastRun is 0: on the first call and after markStale.
 */
class LazyBlock<T>(val block: () -> T) : Runnable {
    var lastRun: Long = 0
    var lastValue: T? = null

    fun markStale() { lastRun = 0 }
    override fun run() { invoke() }
    operator fun invoke(): T {
        if (lastRun == 0L) {
            lastRun = time()
            lastValue = block()
        }
        // The stored result is returned as is, null included
        @Suppress("UNCHECKED_CAST")
        return lastValue as T
    }
}
