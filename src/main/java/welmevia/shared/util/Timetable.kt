/*
 * Accumulates TimeDelta totals per label, adding each new delta to any total already stored, and
 * can take in every labelled pair from a Stopwatch's deltas(). printReport lists the labels from
 * the largest total to the smallest.
 */
package welmevia.shared.util

class Timetable() {
    private val times = mutableMapOf<String, TimeDelta>()

    fun add(label: String, delta: TimeDelta) {
        val total = times.getOrPut(label) { TimeDelta.ZERO }
        times[label] = total.add(delta)
    }

    fun addMarks(stopwatch: Stopwatch) {
        stopwatch.deltas().forEach { add(it.first, it.second) }
    }

    fun labels(): Set<String> = times.keys.toSet()

    fun delta(label: String) = times[label]

    fun entries() : List<Pair<String, TimeDelta>> = times.map { it.key to it.value }

    fun printReport(title: String?): String {
        var report = (title ?: "Timetable") + ":\n"
        entries().sortedBy { it.second }.reversed().forEach {
            report += "  ${it.first}: ${it.second}\n"
        }
        return report
    }
}
