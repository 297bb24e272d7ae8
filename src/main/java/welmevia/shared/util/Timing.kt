package welmevia.shared.util

import java.util.concurrent.TimeUnit

/** Keeps track of labeled timers. */
class Timing() {
    companion object {
        /**
         * nanoTime is only meaningful as a difference between two readings.
         */
        private fun now(): Long = System.nanoTime()
        private fun Long.toMillis() = TimeUnit.NANOSECONDS.toMillis(this)
    }
    private val begin = now()
    private var lastMark = begin
    /** running timers */
    private val timers = mutableMapOf<String, Long>()
    /** totals */
    private val totals = mutableMapOf<String, Long>()

    /** The number of milliseconds that have elapsed since this object was created. */
    val lifetime: Long
        get() = (now() - begin).toMillis()

    /** start timing specified label */
    fun start(label: String) {
        // Restarting a running label discards its earlier start time.
        timers[label] = now()
    }

    /** stop timing specified label and add the elapsed time to its total */
    fun stop(label: String) {
        // Stopping a label that was never started counts from this object's creation.
        val start = timers.remove(label) ?: begin
        add(label, now() - start)
    }

    /** stop all running timers */
    fun stopAll() {
        // Keys are copied first because stop removes entries while iterating.
        timers.keys.toList().forEach { stop(it) }
    }

    /** Helper method to run lambda under the specified label and return its result. */
    inline fun <R> time(label: String, fn: () -> R) : R {
        start(label)
        val result = fn()
        // If fn throws, this is skipped and the timer stays running.
        stop(label)
        return result
    }

    /** add the time since the previous mark (or creation) to the specified label */
    fun mark(label: String) {
        val now = now()
        add(label, now - lastMark)
        // Marks share totals with start/stop, so a label used both ways sums both.
        lastMark = now
    }

    private fun add(label: String, time: Long) {
        // Totals stay in nanoseconds and are truncated to milliseconds only on read.
        totals.merge(label, time) { t, u -> t + u }
    }

    /** get specified time total in milliseconds */
    fun total(label: String): Long? {
        return totals[label]?.toMillis()
    }

    fun times(): List<Pair<String, Long>> = totals.map { it.key to it.value.toMillis() }
}
