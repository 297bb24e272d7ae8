/*
 * Dumps every thread's stack to standard output, sorted by a group-qualified name, and wraps
 * thread starting and interruptible sleeping.
 */
package welmevia.downloader.util

import welmevia.shared.kotlin.extensions.newThread

fun printStackTracesAll() {
    Thread.getAllStackTraces().printTraces()
}

fun Map<Thread, Array<StackTraceElement>>.printTraces() {
    for (t in keys.sortedBy { it.fullName }) {
        println("THREAD: ${t.fullName} ${t.statusString}")
        for (e in this[t]!!) {
            println("  at ${e.className}(${e.fileName}:${e.lineNumber})")
        }
    }
}

val Thread.statusString : String
    get() = (if (isAlive) "ALIVE" else "DEAD") + (if (isDaemon) " DAEMON" else "")
val Thread.fullName: String
    get() {
        val g = threadGroup
        return if (g == null) "[No Group]/$name" else "${g.fullName}/$name"
    }
val ThreadGroup.fullName: String
    get() {
        val p = parent
        // Recursion stops at the root group, so a thread "t" in group "main" under root "system"
        // prints as "system/main/t".
        return if (p == null) name ?: "" else "${p.fullName}/$name"
    }

inline fun inThread(name: String, noinline action : () -> Unit) : Thread {
    val t = newThread(name, action)
    t.start()
    return t
}

inline fun sleep(mills: Int): Boolean = sleep(mills.toLong())

/**
 * Reports interruption as false instead of throwing, so callers can end a wait loop on it.
 */
fun sleep(mills: Long) = try { Thread.sleep(mills); true } catch (ignore: InterruptedException) { false }
