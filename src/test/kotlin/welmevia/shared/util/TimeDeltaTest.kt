/*
 * Tests TimeDelta arithmetic with Date, stepping through a DateRange, and the string forms that
 * TimeDelta prints and parses. h and m are the millisecond counts of an hour and a minute, so 90 *
 * m is an hour and a half in milliseconds.
 */
package welmevia.shared.util

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import welmevia.shared.transform.TransformException
import java.util.Calendar
import java.util.Date

class TimeDeltaTest {
    private val h = TimeDelta.HOUR
    private val m = TimeDelta.MINUTE

    @Test
    fun `TimeDelta and DateRange arithmetic`() {
        val start = Date(1_700_000_000_000L)
        val end = start + TimeDelta.days(2)
        // TimeDelta(start, end) measures the span between two dates, and mills gives it in
        // milliseconds.
        assertEquals(TimeDelta.DAY * 2, TimeDelta(start, end).mills)
        assertEquals(start, end - TimeDelta.days(2))
        assertEquals(TimeDelta(90 * m), TimeDelta.hours(1) + TimeDelta.minutes(30))
        assertEquals(TimeDelta(-30 * m), TimeDelta.minutes(30) - TimeDelta.hours(1))
        // floor and ceiling round a millisecond count to whole hours: 2 * h + 5 goes down to 2 h
        // and up to 3 h.
        assertEquals(Date(2 * h), TimeDelta.HOUR_DELTA.floor(2 * h + 5))
        assertEquals(Date(3 * h), TimeDelta.HOUR_DELTA.ceiling(2 * h + 5))

        val range = DateRange(start, end)
        // Iterating a two-day range steps one day at a time and includes both ends, giving three
        // dates. Stepping by HOUR_OF_DAY gives 48 hourly steps plus the end, so 49.
        assertEquals(listOf(start, start + TimeDelta.DAY_DELTA, end), range.toList())
        assertEquals(49, range.newStep(Calendar.HOUR_OF_DAY).count())
        assertTrue(range.contains(start + TimeDelta.HOUR_DELTA))
        assertFalse(range.contains(end + TimeDelta.mills(1)))
        // A range whose end comes before its start is empty.
        assertTrue(DateRange(end, start).isEmpty())
    }

    @Test
    fun `TimeDelta parses units, signs and bare milliseconds`() {
        assertEquals(90 * m, TimeDelta.fromString("1h 30m")!!.mills)
        assertEquals(5 * TimeDelta.DAY, TimeDelta.fromString("5 days")!!.mills)
        // "ago" negates the delta. A leading minus negates everything after it, so "-1h 1s 500" is
        // -(1 hour + 1500 ms), while "1h-5m" subtracts only the 5 minutes. A bare number counts as
        // milliseconds.
        assertEquals(-2 * m, TimeDelta.fromString("2min ago")!!.mills)
        assertEquals(-(h + 1500), TimeDelta.fromString("-1h 1s 500")!!.mills)
        assertEquals(55 * m, TimeDelta.fromString("1h-5m")!!.mills)
        assertEquals(3000L, TimeDelta.fromString("3000")!!.mills)
        assertEquals(null, TimeDelta.fromString(null))
        // An unknown unit and a trailing sign with nothing after it throw TransformException;
        // fromStringOrFatal raises FatalException for "3 weeks".
        assertThrows<TransformException> { TimeDelta.fromString("5x") }
        assertThrows<TransformException> { TimeDelta.fromString("1h -") }
        assertThrows<FatalException> { TimeDelta.fromStringOrFatal("3 weeks", "bad delay") }
    }

    @Test
    fun `every string form of a TimeDelta parses back to it`() {
        // The values cover zero, part of a second, minutes with seconds, more than a day, and a
        // negative value. Both toString and toStringFull must parse back to the same delta.
        for (mills in listOf(0L, 1500L, 61 * m + 5, 26 * h + 3 * m, -(h + 7))) {
            val delta = TimeDelta(mills)
            assertEquals(delta, TimeDelta.fromString(delta.toString()), delta.toString())
            assertEquals(delta, TimeDelta.fromString(delta.toStringFull()), delta.toStringFull())
        }
        // The colon form reads hours:minutes:seconds.fraction from the right: "45" is 45 seconds,
        // and "12." is 12 seconds with an empty fraction.
        assertEquals(TimeDelta(h + 2 * m + 3000 + 500), TimeDelta.fromColonSeparatedString("1:02:03.500"))
        assertEquals(TimeDelta(45_000), TimeDelta.fromColonSeparatedString("45"))
        assertEquals(TimeDelta(12_000), TimeDelta.fromColonSeparatedString("12."))
    }
}
