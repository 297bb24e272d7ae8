/*
 * Exercises the stats collections by feeding known samples and checking the counts, totals, means,
 * extremes and kept top samples they report. It then checks the time-bucketed average and the
 * per-hour counter. Each test builds its own collections, so no state is shared between tests, and
 * every expected number below follows from the samples given.
 */
package welmevia.shared.collection.stats

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.Test
import java.time.Duration
import java.util.Calendar
import welmevia.shared.util.TimeDelta

class StatsTest {
    enum class Step { PARSE, SAVE, SEND }

    @Test
    fun `stats collections keep totals, means, extremes and the top samples`() {
        // The 2 is expected to bound the kept top samples: of save's 30, 10 and 20, only save30
        // and save20 survive, largest first.
        val timings = StringToDStatTimeDeltaMap<String>(2)
        listOf("save" to 30, "load" to 10, "save" to 10, "save" to 20).forEach { (k, ms) -> timings.addSample(k, TimeDelta(ms.toLong()), "$k$ms") }
        assertEquals(listOf("load", "save"), timings.listSortedKey().map { it.id })
        val save = timings.getStat("save")
        // save gets three samples, 30, 10 and 20 ms, so count is 3, total 60, mean 20, min 10 and
        // max 30.
        assertEquals(listOf(3L, 60L, 20L, 10L, 30L), listOf(save.count, save.total.mills, save.mean.mills, save.min.mills, save.max.mills))
        assertEquals(listOf("save30", "save20"), save.top.map { it.second })

        val sizes = LongDStat<String>(0, "sizes").apply { addSample(2, "a"); addSample(4, "b") }
        // Samples 2 and 4 give mean 3 and standard deviation sqrt(((2-3)^2 + (4-3)^2) / 2) = 1;
        // with a top size of 0, no top samples are kept.
        assertEquals(listOf(3L, 1L, 0L), listOf(sizes.mean, sizes.standardDeviation, sizes.top.size.toLong()))
        // The mean of 2 and 3 is expected as 3, so 2.5 is rounded up rather than cut to 2.
        assertEquals(listOf(3, 5), IntegerSStat("n").run { addSample(2); addSample(3); listOf(mean, total) })

        val steps = EnumDStatTimeDeltaSet<Step, Unit>(1, Step::class.java)
        steps.addSample(Step.SEND, TimeDelta(5), Unit)
        steps.addSample(Step.PARSE, TimeDelta(7), Unit)
        // list() has one slot per constant in declaration order, with null where the constant has
        // no samples; listSortedKey() puts the sampled stats first by key and the empty slots
        // last.
        assertEquals(listOf(Step.PARSE, null, Step.SEND), steps.list().map { it?.id })
        assertEquals(listOf(Step.PARSE, Step.SEND, null), steps.listSortedKey().map { it?.id })

        val average = TimeAverage(TimeDelta(1000), TimeDelta(3000))
        listOf(1000L to 4, 1500L to 6, 2000L to 9, 4000L to 1).forEach { (t, v) -> average.addSample(t, v) }
        // The means fit three one-second buckets, oldest first: 2000 holds 9, 3000 holds nothing
        // and 4000 holds 1, while the samples at 1000 and 1500 have slid out of the three-second
        // window.
        assertEquals(listOf(9.0, 0.0, 1.0), average.map { it.mean })
        assertEquals(-4.0, average.delta.mean)
    }

    @Test
    fun `an enum stat set with an unsampled constant prints its sampled stats`() {
        val steps = EnumDStatTimeDeltaSet<Step, Unit>(1, Step::class.java)
        steps.addSample(Step.SAVE, TimeDelta(5), Unit)
        // list() holds null for PARSE and SEND, so the printout must pass over those slots and
        // still write exactly one SAVE line.
        assertEquals(1, DStatUtil.toString(steps).lines().count { it.startsWith("SAVE(") })
    }

    @Test
    fun `a time average takes a first sample at an epoch timestamp`() {
        val average = TimeAverage(TimeDelta(1000), TimeDelta(3000))
        // The preemptive timeout turns a hang while placing the first sample at a large absolute
        // time into a failure instead of a stalled build.
        assertTimeoutPreemptively(Duration.ofSeconds(10)) { average.addSample(1_700_000_000_000L, 7) }
        assertEquals(listOf(0.0, 0.0, 7.0), average.map { it.mean })
    }

    @Test
    fun `a day counter in its first day averages over the hours passed`() {
        val start = System.currentTimeMillis()
        val counter = TimeCounter(24, Calendar.HOUR_OF_DAY, TimeDelta.DAY_DELTA, start)
        repeat(30) { counter.increment(start) }
        // An average of 10 from 30 counts means they are spread over 3 hours for a span of two
        // hours and one second.
        assertEquals(10f, counter.getAverage(start + 2 * TimeDelta.HOUR + 1000))
    }
}
