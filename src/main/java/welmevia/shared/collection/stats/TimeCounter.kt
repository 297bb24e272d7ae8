/*
 * Counts events in a ring of slots indexed by a calendar field, such as the minute of the hour, to
 * give a rolling total and average over a recent window. Each update or read first clears the
 * slots skipped since the last recorded time, then adds to or sums the ring. Clearing is based on
 * lastTime and lastPos, which only add updates. Writes to the ring happen under the instance lock.
 */
package welmevia.shared.collection.stats

import welmevia.shared.util.TimeDelta
import java.util.Calendar
import java.util.Date

/**
 * Every value of calendarUnit must fall in 0 until size, since it is used directly as an index
 * into counter.
 */
class TimeCounter(val size: Int, val calendarUnit: Int, val resetLimit: TimeDelta, val startTime: Long = System.currentTimeMillis()) {

    private val counter = IntArray(size);
    @Volatile
    private var lastTime: Long = 0;
    @Volatile
    private var lastPos: Int = 0;

    public fun increment() {
        add(System.currentTimeMillis(), 1)
    }

    public fun increment(time: Long) {
        add(time, 1)
    }

    public fun increment(date: Date) {
        add(date, 1)
    }

    public fun increment(calendar: Calendar) {
        add(calendar, 1)
    }

    public fun add(change: Int) {
        add(System.currentTimeMillis(), change)
    }

    public fun add(time: Long, change: Int) {
        add(Date(time), change)
    }


    public fun add(date: Date, change: Int) {
        add(toCalendar(date), change)

    }

    public fun add(calendar: Calendar, change: Int) {
        val time = calendar.timeInMillis;
        // Stale slots are cleared before this event is counted, so the event never lands in a slot
        // that is about to be wiped.
        val pos = resetPassedPos(calendar)
        synchronized(this) {
            counter[pos] += change;
            lastPos = pos;
            lastTime = time;
        }

    }

    public fun getAverage(): Float {
        return getAverage(System.currentTimeMillis());
    }

    public fun getAverage(time: Long): Float {
        return getAverage(Date(time))
    }

    public fun getAverage(date: Date): Float {
        return getAverage(toCalendar(date))
    }

    public fun getAverage(calendar: Calendar): Float {
        val sum = getTotal(calendar)
        val age = TimeDelta(this.startTime, calendar.timeInMillis);
        // Before the reset limit, only elapsed slots are counted: in a counter of minutes, 30
        // events at 9 minutes of age give 30 / 10 = 3.0.
        if (resetLimit <= age) {
            // Once a full window has passed, every slot holds data: 120 events in a 60-slot ring
            // average 2.0.
            return sum.toFloat() / (counter.size);
        } else {
            return sum.toFloat() / (age.mills / (resetLimit.mills / counter.size) + 1)

        }
    }


    public fun getTotal(): Int {
        return getTotal(System.currentTimeMillis());
    }

    public fun getTotal(time: Long): Int {
        return getTotal(Date(time))
    }

    public fun getTotal(date: Date): Int {
        return getTotal(toCalendar(date))
    }

    public fun getTotal(calendar: Calendar): Int {

        // This clears stale slots but leaves lastPos unchanged, so the next add clears the same
        // range again, which is already zero.
        resetPassedPos(calendar)


        return counter.sum()
    }

    // Clears the slots skipped since the last update (or all of them once the reset limit has passed)
    private fun resetPassedPos(calendar: Calendar): Int {
        val lastTime = this.lastTime;
        val lastPos = this.lastPos;
        val pos = calendar.get(calendarUnit)
        val beyondResetLimit = resetLimit isLessThan TimeDelta(lastTime, calendar.timeInMillis);
        // Clearing can be skipped only when the time is still inside the window and in the same
        // slot as the last update.
        if (beyondResetLimit || lastPos != pos)
            synchronized(this) {
                if (beyondResetLimit) {
                    val size = counter.size
                    for (i in 0 until size) {
                        counter[i] = 0;
                    }
                } else if (pos > lastPos) {
                    // Clears from the slot after the last one up to the current slot: going from
                    // minute 5 to minute 8 clears slots 6, 7 and 8.
                    for (i in lastPos + 1..pos) {
                        counter[i] = 0;
                    }
                } else if (pos < lastPos) {
                    // The ring has wrapped: going from minute 58 to minute 2 clears slot 59, then
                    // slots 0 through 2.
                    val size = counter.size
                    for (i in lastPos + 1 until size) {
                        counter[i] = 0;

                    }
                    for (i in 0..pos) {
                        counter[i] = 0;
                    }
                }
            }
        return pos;
    }


    fun toCalendar(date: Date): Calendar {
        val cal = Calendar.getInstance()
        cal.time = date

        return cal
    }

    fun toMinuteOfHour(date: Date): Int {
        val cal = toCalendar(date);
        return cal.get(Calendar.MINUTE);
    }

    override fun toString(): String {
        // The format uses grouping separators and two decimals in the default locale, for example
        // 1,234.50.
        return "%,.2f".format(getAverage(System.currentTimeMillis()));
    }

    companion object {

        @JvmStatic
        fun lastHourCounter(): TimeCounter {
            // Minute values 0 to 59 match the 60 slots, and each event counts for one hour.
            return TimeCounter(60, Calendar.MINUTE, TimeDelta.HOUR_DELTA);
        }

        @JvmStatic
        fun lastDayCounter(): TimeCounter {
            // Hour-of-day values 0 to 23 match the 24 slots, and each event counts for one day.
            return TimeCounter(24, Calendar.HOUR_OF_DAY, TimeDelta.DAY_DELTA);
        }


    }
}
