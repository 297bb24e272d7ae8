/*
 * Holds a byte budget that threads reserve with attemptTake and return with release; each method
 * locks the instance, so the check and the subtraction happen atomically.
 */
package welmevia.shared.io

/**
 * Free disk space shared between threads.
 */
class SharedFreeSpace(private var availableBytes: Long) {
    @Synchronized
    fun get(): Long = availableBytes

    @Synchronized
    fun set(bytes: Long) {
        availableBytes = bytes
    }

    @Synchronized
    fun attemptTake(bytes: Long): Boolean {
        val left = availableBytes - bytes
        // Taking all remaining bytes fails: 100 left and a take of 100 leaves 0 and is refused.
        return if (left > 0) {
            availableBytes = left
            true
        } else false
    }

    @Synchronized
    fun release(bytes: Long) {
        availableBytes += bytes
    }
}
