/*
 * Measures elapsed time from the monotonic nanosecond clock, reporting millisecond TimeDelta
 * values. start() or measure() creates a watch, mark() records labelled cumulative times, and
 * stop() freezes the end that time(), deltas() and printReport() read.
 */
package welmevia.shared.util

import java.util.Collections
import java.util.concurrent.TimeUnit

class Stopwatch private constructor(val start: Long) {
    companion object {
        private fun now(): Long = System.nanoTime()

        @JvmStatic
        fun start(): Stopwatch {
            return Stopwatch(Stopwatch.now())
        }

        @JvmStatic
        fun <T> measure(fn: () -> T): Measurement<T> {
            val stopwatch = start()
            val result = fn()
            stopwatch.stop()
            return Measurement(result, stopwatch.time())
        }

        class Measurement<out T>(val result: T, val duration: TimeDelta)
    }

    private val marks = mutableListOf<Pair<String, TimeDelta>>()
    private var end: TimeDelta? = null

    fun time(): TimeDelta {
        // Nanoseconds are truncated to whole milliseconds, so 1,999,999 ns gives 1 ms; once
        // stopped, the frozen end is returned.
        return end ?: TimeDelta(TimeUnit.NANOSECONDS.toMillis(now() - start))
    }

    fun stop(): TimeDelta {
        // Only the first call fixes end; later calls return that same value.
        end = end ?: time()
        return end!!
    }

    fun isStoped(): Boolean = end != null

    @JvmOverloads
    fun mark(label: String, stop: Boolean = false): Pair<String, TimeDelta> {
        // Stopping here freezes the watch, so later marks repeat this time.
        val time = if (stop) stop() else time()
        val mark = Pair(label, time)
        marks += mark
        return mark
    }

    fun marks(): List<Pair<String, TimeDelta>> = Collections.unmodifiableList(marks)

    fun deltas(): List<Pair<String, TimeDelta>> {
        var last = 0L

        return marks.map { mark ->
            val diff = mark.second.mills - last
            last = mark.second.mills
            return@map mark.first to TimeDelta(diff)
        }
    }

    fun printReport(): String {
        val total = time()

        var report = "Total time: $total"
        if (marks.isNotEmpty()) report += "\n"
        var sum = TimeDelta.ZERO
        marks.forEach {
            val diff = it.second.mills - sum.mills
            sum = it.second
            // The percentage is truncated: a 150 ms segment of a 600 ms total gives 25.
            val pct = (diff.toDouble() / total.mills * 100.0).toInt()
            report += "  ${it.first}: ${it.second} ($pct%)\n"
        }

        // time remaining after the accumulated marks
        val tail = total - sum
        if (tail.mills != 0L) {
            report += "(tail: $tail)\n"
        }

        return report
    }
}
