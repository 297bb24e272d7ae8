/*
 * Tracks bytes one owner reserved from a SharedFreeSpace, counting only successful takes, so
 * release or close returns exactly that total.
 */
package welmevia.shared.io

import welmevia.shared.util.Closable

class ThreadDiskSpace(private val sharedFreeSpace: SharedFreeSpace) : Closable {
    var threadSpaceUsed = 0L
        private set

    @Synchronized
    fun attemptTake(size: SizeInBytes): Boolean = attemptTake(size.toLong())

    @Synchronized
    fun attemptTake(bytes: Long): Boolean {
        val took = sharedFreeSpace.attemptTake(bytes)
        if (took) threadSpaceUsed += bytes
        return took
    }

    override fun close() = release()

    @Synchronized
    fun release() {
        sharedFreeSpace.release(threadSpaceUsed)
        // Reset so a second release or close returns nothing more to the shared pool.
        threadSpaceUsed = 0L
    }
}
