/*
 * Holds a fixed starting disk budget and a shared free-space counter, reports both in readable
 * units, and hands out per-thread views.
 */
package welmevia.shared.io

class DiskSpaceManager(private val initialSpaceInBytes: Long) {
    val freeSpace = SharedFreeSpace(initialSpaceInBytes)
    fun getInitialSpaceBytes() = initialSpaceInBytes
    fun getFreeSpaceBytes() = freeSpace.get()
    constructor(space: SizeInBytes) : this(space.toLong())

    /**
     * Every ThreadDiskSpace gets this same counter, so all threads draw on one pool.
     */
    fun newSpaceForThread() =  ThreadDiskSpace(freeSpace)

    override fun toString(): String {
        return "Initial: ${SizeInBytes(getInitialSpaceBytes()).toSmartFormat()}, Available: ${SizeInBytes(getFreeSpaceBytes()).toSmartFormat()}"
    }

    fun toDataMap(): Map<String,String> {
        return mapOf("initial" to SizeInBytes(getInitialSpaceBytes()).toSmartFormat().toString(), "available" to SizeInBytes(getFreeSpaceBytes()).toSmartFormat().toString())
    }
}
