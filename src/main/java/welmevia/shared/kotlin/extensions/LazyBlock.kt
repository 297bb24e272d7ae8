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
        // A block without a value (e.g. returning Unit) yields Unit
        @Suppress("UNCHECKED_CAST")
        return (lastValue ?: Unit) as T
    }
}
