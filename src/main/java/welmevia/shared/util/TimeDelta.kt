/*
 * Represents a span of time as a signed millisecond count, with construction, arithmetic,
 * comparison, rounding of instants and conversion to and from text. Values come from the companion
 * factories, from the parsers fromString and fromColonSeparatedString, or from constructors that
 * measure between two instants; every arithmetic method returns a new instance and leaves the
 * receiver unchanged. Age checks such as isAge and hasTime compare the count against the wall
 * clock at call time, so repeated calls can give different answers. The compact output of toString
 * marks negative spans with a trailing " ago", and fromString reads that form back.
 */
package welmevia.shared.util

import welmevia.shared.collection.Pair
import welmevia.shared.node.SModelString
import welmevia.shared.string.extensions.head
import welmevia.shared.string.extensions.tail
import welmevia.shared.transform.TransformException
import welmevia.shared.transform.TransformFlag
import welmevia.shared.transform.Value

import java.io.Serializable
import java.lang.System.currentTimeMillis
import java.util.Date
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

import org.apache.log4j.Logger

// normal semantics for date
operator fun Date.minus(delta: TimeDelta) = delta.invert().addTo(this)

/**
 * Date + delta shifts the date by the signed count; the Date.minus operator above negates the
 * delta first and then adds it.
 */
operator fun Date.plus(delta: TimeDelta) = delta.addTo(this)

/**
 * An immutable class representing a quantity of time.
 * @property mills the quantity of time in milliseconds
 */
@TransformFlag
@Value
class TimeDelta @Value constructor(@get:Value val mills : Long) : FutureDate, Serializable, Comparable<TimeDelta> {
    // Selects the layout for toString(option): FULL always shows hours, minutes, seconds and
    // milliseconds and uses a leading minus; MEDIUM uses hr/min/sec labels without zero padding;
    // SHORT drops milliseconds; COMPACT shows milliseconds only when they are nonzero or nothing
    // else was written.
    enum class StringFormatOption {
        FULL, MEDIUM, SHORT, COMPACT
    }

    companion object {
        @JvmField val ZERO = TimeDelta(0L)
        /**
         * Unit sizes are plain millisecond counts used in arithmetic and parsing, and each is
         * paired with a TimeDelta of the same length; DAY is 86,400,000 and WEEK is 604,800,000.
         */
        @JvmField val SECOND = 1000L
        @JvmField val SECOND_DELTA = TimeDelta(SECOND)
        @JvmField val MINUTE = SECOND * 60
        @JvmField val MINUTE_DELTA = TimeDelta(MINUTE)
        @JvmField val HOUR = MINUTE * 60
        @JvmField val HOUR_DELTA = TimeDelta(HOUR)
        @JvmField val DAY = HOUR * 24
        @JvmField val DAY_DELTA = TimeDelta(DAY)
        @JvmField val WEEK = DAY * 7
        @JvmField val WEEK_DELTA = TimeDelta(WEEK)

        /**
         * Suffix that marks a negative span in every format except FULL; fromString strips it and
         * negates the result.
         */
        private val PAST_LABEL = " ago"

        private val log = Logger.getLogger(TimeDelta::class.java)

        /**
         * Conversion from string.
         * @throws TransformException when input is invalid
         */
        @TransformFlag(SModelString::class)
        @Throws(TransformException::class)
        @JvmStatic fun fromString(input : String?) : TimeDelta? {
            // A null input gives a null result instead of an exception.
            if (input == null) return null

            var input = input
            var negative = false
            // A trailing " ago" or a leading minus makes the whole result negative; replace
            // removes every occurrence of the label, not only the suffix.
            if (input.endsWith(PAST_LABEL)) {
                input = input.replace(PAST_LABEL, "")
                negative = true
            } else if (input.startsWith("-")) {
                negative = true
                input = input.substring(1)
            }

            // The appended space makes sure the last number or unit is followed by a character
            // that is neither digit nor letter, so the state machine flushes it inside the loop.
            input += " "
            var time : Long
            var value : Long = 0
            var buffer = StringBuilder()
            var inNumber = false
            var inUnit = false
            // Parsing operates like:
            // [start]           -> [number]  ("5h7h")
            // [start]           -> [unit]    ("d")
            // [number] (digits) -> [unit]    ("5d")
            // [unit]            -> [number]  ("d5")
            try {
                time = 0
                var i = 0
                // This is the last valid index; the loop stops after processing it.
                val length = input.length - 1
                while (i <= length) {
                    val c = input[i]

                    // A minus can start a number, so single parts can be negative: "5h-2m" gives 5
                    // hours plus -2 minutes, which is 4h58m.
                    val isNumberPart = Character.isDigit(c)
                    val isNumberStart = isNumberPart || c == '-'
                    val isWhitespace = Character.isWhitespace(c)
                    val isLetter = Character.isLetter(c)

                    if (!inNumber && !inUnit) {
                        // Don't need to do anything with whitespace
                        if (!isWhitespace) {
                            // Starting a number here first adds any pending value that has no
                            // unit, so "5 7h" gives 5 ms plus 7 hours.
                            if (isNumberStart) {
                              // 5h7h
                              time += value
                              buffer.append(c)
                              inNumber = true
                            } else if (isLetter) {
                              // A letter that follows whitespace still binds to the number parsed
                              // just before it, which is how "5 days" gives 5 × DAY; when no
                              // number came before, value is 0 and the unit adds nothing.
                              buffer.append(c)
                              inUnit = true
                            }
                        }

                    } else if (inNumber) {
                        if (isNumberPart) {
                            buffer.append(c)
                        } else {
                            // Finished with this number, now process as a unit (5d)
                            inNumber = false
                            // parseLong throws NumberFormatException for a bare "-" or for more
                            // digits than a Long holds; the catch below turns that into a
                            // TransformException.
                            value = java.lang.Long.parseLong(buffer.toString())
                            buffer = StringBuilder()
                            if (isLetter) {
                                // If we are in a letter, process it
                                buffer.append(c)
                                inUnit = true
                            } else {
                                // not a number or letter. Wait until
                                // the next character to decide what to do.
                                // Example: "5 days"
                            }
                        }

                    } else if (inUnit) {
                        // Add letter if we're in a letter (e.g "day")
                        if (isLetter) {
                            buffer.append(c)

                        } else {
                            // Not a letter. We're either finishing the unit (e.g. "5;")
                            // or starting a new number (e.g. "5h5h")
                            inUnit = false

                            // Only the first letter of the unit word sets its size, so "m", "min"
                            // and "minutes" all mean minutes; any other first letter is rejected.
                            when (buffer[0]) {
                                'm', 'M' -> time += value * MINUTE
                                'h', 'H' -> time += value * HOUR
                                's', 'S' -> time += value * SECOND
                                'd', 'D' -> time += value * DAY
                                else -> throw TransformException(String.format("Unknown quantity (%s)", buffer.toString()))
                            }

                            // value is reset so the unit cannot be applied twice and a following
                            // number with no unit starts from zero.
                            buffer = StringBuilder()
                            value = 0
                            if (isNumberStart) {
                                // if the current character is a number, include it
                                // 5h3
                                buffer.append(c)
                                inNumber = true
                            }
                        }
                    }

                    // The loop stops after the last index, so the appended space is always the
                    // final character it examines.
                    if (i == length) break
                    i++
                }

                // Digits with no unit after them are counted as milliseconds, so "3000" gives
                // three seconds.
                if (value != 0L) {
                    // uncommitted value that no units were assigned to (e.g. 3000)
                    time += value
                }

            } catch (ex : NumberFormatException) {
                throw TransformException(ex)
            }

            if (negative) {
                time *= -1
            }

            return TimeDelta(time)
        }

        /**
         * Parse a timedelta from a string, and throw a fatal error if input can't be parsed
         */
        @JvmStatic fun fromStringOrFatal(input : String, message : String): TimeDelta {
            // A TransformException from the parser is wrapped in a FatalException that carries the
            // caller's message; other exceptions pass through unchanged.
            return try {
                fromString(input) ?: throw IllegalArgumentException("could not parse TimeDelta from $input")
            } catch (ex : TransformException) {
                throw FatalException(message, ex)
            }
        }

        /**
         * Returns the smallest span. With no arguments the sentinel is never replaced and the
         * result is null, which also happens when every input equals Long.MAX_VALUE milliseconds.
         */
        @JvmStatic fun min(vararg inputs : TimeDelta) : TimeDelta? {
            var min = Long.MAX_VALUE
            for (time in inputs) {
                if (time.mills < min) {
                    min = time.mills
                }
            }

            return if (min == Long.MAX_VALUE) null else TimeDelta(min)
        }

        /**
         * A start of 0 counts as absent and gives an empty string, not the span since the epoch.
         */
        @JvmStatic fun toRelativeString(start : Long) : String {
            if (start == 0L) return ""
            return toNow(start).toRelativeString()
        }

        @JvmStatic fun toRelativeString(start : Date?) : String {
            if (start == null) return ""
            return toNow(start).toRelativeString()
        }

        @JvmStatic fun toRelativeString(delta: TimeDelta?): String {
            if (delta == null) return ""
            return delta.toRelativeString()
        }

        /**
         * Computes now − start with its sign, so a future start gives a negative span; a null
         * start gives zero through the two-Date constructor.
         */
        @JvmStatic fun toNow(start: Date?): TimeDelta {
            return TimeDelta(start, Date())
        }

        /**
         * Computes end − now with its sign, so dates in the future give positive spans.
         */
        @JvmStatic fun fromNow(end: Date): TimeDelta {
            return TimeDelta(Date(), end)
        }

        /**
         * Uses the two-Long constructor, so the result is the absolute distance and is never
         * negative, even for past times.
         */
        @JvmStatic fun fromNow(end : Long): TimeDelta {
            return TimeDelta(currentTimeMillis(), end)
        }

        /**
         * @param startTime time in millis
         */
        @JvmStatic fun toNow(startTime: Long): TimeDelta {
            return TimeDelta(Date(startTime), Date())
        }

        /**
         * @param startTime time in millis
         */
        @JvmStatic fun toNow(startTime: Long?): TimeDelta {
            return TimeDelta(if (startTime == null) null else Date(startTime), Date())
        }

        /**
         * Multiplying by the Long unit constants widens the Int count, so large counts are
         * computed in Long.
         */
        @JvmStatic fun seconds(n: Int): TimeDelta {
            return TimeDelta(n * SECOND)
        }

        @JvmStatic fun mills(n: Int): TimeDelta {
            return TimeDelta(n.toLong())
        }

        @JvmStatic fun minutes(n: Int): TimeDelta {
            return TimeDelta(MINUTE * n)
        }

        @JvmStatic fun hours(n: Int): TimeDelta {
            return TimeDelta(HOUR * n)
        }

        @JvmStatic fun days(n : Int): TimeDelta {
            return TimeDelta(DAY * n)
        }

        /**
         * Counts every year as 365 days, with no leap days.
         */
        @JvmStatic fun years(n: Int) : TimeDelta {
            return TimeDelta(DAY * 365 * n)
        }

        /**
         * Parses strings perceived to be durations in hh:mm:ss.form
         * @param input : string to parse
         * minutes default to 0
         */
        @JvmStatic fun fromColonSeparatedString(input: String): TimeDelta {
            var mills = 0L
            var seconds = 0L
            var minutes = 0L
            var hours = 0

            // Every group is optional, so find() always succeeds; on leading non-digits it matches
            // the empty string at index 0, which gives a zero span.
            val p = Pattern.compile("(\\d+:)?(\\d+:)?(\\d+)?(\\.\\d{0,4})?")
            val m = p.matcher(input)

            m.find()

            try {
                var input = m.group()

                // The digits after the dot are read as a plain millisecond count, so "3.5" gives 3
                // s plus 5 ms, while "3.500" gives 3.5 s.
                if (input.indexOf(".")>=0) {
                    var s = input.tail(".")
                    if (s.isNotEmpty()) mills = s.toLong()
                    input = input.head(".")
                }

                if (!input.isEmpty()){

                    if (input.contains(":")){
                        // Parts are read from right to left: "1:02:03" gives seconds 3, minutes 2
                        // and hours 1, and "2:03" gives 2 minutes 3 seconds.
                        val partsIteratable = input.split(":").reversed().iterator()
                        if (partsIteratable.hasNext()) seconds = partsIteratable.next().toLong()
                        if (partsIteratable.hasNext()) minutes = partsIteratable.next().toLong()
                        if (partsIteratable.hasNext()) hours = partsIteratable.next().toInt()
                    } else {
                        seconds = input.toLong()
                    }
                }
            } catch (e: IllegalArgumentException) {
                // NumberFormatException is a subclass of IllegalArgumentException, so numeric
                // failures are rethrown with the original input in the message.
                throw IllegalArgumentException("could not parse TimeDelta from $input", e)
            }

            return TimeDelta.hours(hours).addMinutes(minutes).addSeconds(seconds).addMills(mills)
        }
    }

    // Keeps only the low 32 bits, so spans longer than about 24.8 days do not fit.
    val millsInt: Int get() = mills.toInt()

    // Computes end − start with its sign; if either date is null the span is zero.
    constructor(start: Date?, end: Date?) : this(if (end != null && start != null) end.time - start.time else 0L)

    // Takes the absolute difference, so the order of the arguments does not matter.
    constructor(a: Long, b: Long) : this(if (a > b) a - b else b - a)

    constructor() : this(0L)

    // Caps this span at input by returning whichever is shorter; for example, 90 s passed through
    // maxLimitMinutes(1) gives 60 s.
    fun maxLimit(input : TimeDelta) : TimeDelta {
        return if (this.mills > input.mills) input else this
    }

    fun maxLimitSeconds(sec : Int) : TimeDelta {
        return maxLimit(Companion.seconds(sec))
    }

    fun maxLimitMinutes(min : Int) : TimeDelta {
        return maxLimit(Companion.minutes(min))
    }

    fun maxLimitHours(hours : Int) : TimeDelta {
        return maxLimit(Companion.hours(hours))
    }

    fun maxLimitDays(days: Int) : TimeDelta {
        return maxLimit(Companion.days(days))
    }

    override fun toDate(): Date {
        return addToNow()
    }

    // Returns the next multiple of this span strictly after the current wall-clock time, using
    // ceiling.
    fun shiftToNextWholeUnit(): Date {
        return ceiling(currentTimeMillis())
    }

    fun ceiling(time : Long): Date {
        // Rounds up to the next multiple that is strictly greater than time: with mills 60000,
        // both 125000 and 120000 become 180000. A zero span divides by zero and throws
        // ArithmeticException.
        val nextTime = (time + this.mills) / this.mills * this.mills
        return Date(nextTime)
    }

    fun ceiling(date : Date?): Date? {
        if (date == null) return null
        return ceiling(date.time)
    }

    fun floor(date : Date?): Date? {
        if (date == null) return null
        return floor(date.time)
    }

    fun floor(time: Long): Date {
        // Integer division truncates toward zero, so 125000 with a one-minute span gives 120000.
        val nextTime = time / this.mills * this.mills
        return Date(nextTime)
    }

    @JvmOverloads
    fun deltaToNextWholeUnit(currentTime: Long = currentTimeMillis()) : TimeDelta {
        // Uses the same rounding as ceiling but returns the distance: at 125000 with a one-minute
        // span the result is 55000, and at an exact multiple it is a whole span.
        val nextTime = (currentTime + this.mills) / this.mills * this.mills
        return TimeDelta(nextTime - currentTime)
    }

    fun abs() : TimeDelta {
        if (mills < 0) return TimeDelta(-mills)
        return this
    }

    // Negation, which the Date.minus operator relies on.
    fun invert() : TimeDelta {
        return TimeDelta(mills * -1)
    }

    // Orders by millisecond count, which agrees with equals.
    override fun compareTo( other: TimeDelta): Int {
        return mills.compareTo(other.mills)
    }

    // A null comparison target gives false in both isLessThan and isMoreThan.
    infix fun isLessThan(delta: TimeDelta?) : Boolean {
        if (delta == null) return false
        return mills < delta.mills
    }

    fun isMoreThan(delta: TimeDelta?) : Boolean {
        if (delta == null) return false
        return mills > delta.mills
    }

    fun isLessThanZero() : Boolean {
        return mills < 0
    }

    fun isGreaterThanZero() : Boolean {
        return mills > 0
    }

    // True only when end lies strictly more than this span after start; a null date gives false.
    fun isAfterBy(start: Date?, end: Date?) : Boolean {
        if (start == null || end == null) return false
        return end.time - start.time > mills
    }

    // True when date lies strictly more than this span in the future.
    fun isAfterNowBy(date : Date) : Boolean {
        return isAfterBy(Date(), date)
    }

    /**
     * Same meaning as "isAge"
     * @param startTime time from which we will measure a time difference. Can be any date.
     * @return boolean for whether current time minus input time is at least this time delta.
     */
    fun hasTimePassed(startTime: Date): Boolean {
        return isAge(startTime)
    }

    /**
     * Same meaning as "isAge"
     * @param startTime number in millis from which we will measure a time difference. Can be any date. See [currentTimeMillis]
     * @return boolean for whether current time minus input time is at least this time delta.
     */
    fun hasTimePassed(startTime: Long): Boolean {
        return isAge(startTime)
    }

    /**
     * Same meaning as "isAge"
     * @return boolean for whether [now] minus [startTime] is at least this time delta.
     */
    fun hasTimePassed(startTime: Long, now : Long) : Boolean {
        // The test is inclusive: elapsed time exactly equal to the span counts as passed.
        return (now - startTime) >= mills
    }

    /**
     * @return true if there is time left after a buffer is taken off the end of the allowable time.
     */
    fun hasTime(startTime : Long, buffer: TimeDelta): Boolean {
        // Shrinks the allowed window by buffer: with a 10 s span and a 2 s buffer, 7 s elapsed
        // returns true and 8 s returns false.
        return (currentTimeMillis() - startTime) < (mills - buffer.mills)
    }

    @JvmOverloads
    fun hasTime(startTime: Long, bufferMills : Int = 0): Boolean {
        return (currentTimeMillis() - startTime) < (mills - bufferMills)
    }

    // A missing timestamp counts as old.
    fun isOldOrNull(pastTime: Date?): Boolean {
        return pastTime == null || isAge(pastTime.time)
    }

    fun isOld(pastTime: Date): Boolean {
        return isAge(pastTime.time)
    }

    /**
     * @param pastTime the time in the past from which a delta will be measured for "isAge"
     */
    fun isOld(pastTime: Long): Boolean {
        return isAge(pastTime)
    }

    /**
     * Returns whether spread time (measured from input time to now) is older than our maximum age.
     */
    fun isAge(pastTime: Date): Boolean {
        return isAge(pastTime.time)
    }

    /**
     * Returns whether spread time (measured from input time to now) is older than our maximum age.
     */
    fun isAge(pastTime: Long): Boolean {
        // A pastTime that lies in the future gives a negative delta, so the result is false for
        // any span that is zero or longer.
        val delta = currentTimeMillis() - pastTime
        return delta >= mills
    }

    fun addMills(mills : Long): TimeDelta {
        return TimeDelta(this.mills + mills)
    }

    fun addSeconds(seconds: Long): TimeDelta {
        return addMills(seconds * SECOND)
    }
    fun addMinutes(mins: Long): TimeDelta {
        return addMills(mins * MINUTE)
    }

    fun addHours(hours: Int): TimeDelta {
        return addMills(hours * HOUR)
    }

    fun addDays(days: Int): TimeDelta {
        return addMills(days * DAY)
    }

    // Picks a coarser interval: under 1 s gives 1 s, under 1 min gives 1 min, under 5 min (the
    // doubled test against 10 min) gives 10 min, under 1 h gives 1 h, and anything longer gives 1
    // day. For example, 3 min gives 10 min and 7 min gives 1 h.
    fun shiftUpToNextUnit(): TimeDelta {
        if (mills < SECOND) {
            return SECOND_DELTA
        } else if (mills < MINUTE) {
            return MINUTE_DELTA
        } else if (mills * 2 < MINUTE * 10) {
            return TimeDelta(MINUTE * 10)
        } else if (mills < HOUR) {
            return HOUR_DELTA
        } else {
            return DAY_DELTA
        }
    }

    // The whole-unit getters truncate toward zero, while the Fractional ones divide as Double, so
    // 90 s gives minutes 1 and minutesFractional 1.5.
    val seconds: Long get() = mills / SECOND
    /**
     * Uses truncate(), truncating away any fractional seconds.
     */
    val secondsInt: Int get() = seconds.toInt()
    val secondsFractional: Double get() = mills.toDouble() / SECOND

    val minutes: Long get() = mills / MINUTE
    /**
     * Uses truncate(), truncating away any fractional minutes.
     */
    val minutesInt: Int get() = minutes.toInt()
    val minutesFractional: Double get() = mills.toDouble() / MINUTE

    val hours: Long get() = mills / HOUR
    /**
     * Uses truncate(), truncating away any fractional hours.
     */
    val hoursInt: Int get() = hours.toInt()
    val hoursFractional: Double get() = mills.toDouble() / HOUR

    val days: Long get() = mills / DAY
    /**
     * Uses truncate(), truncating away any fractional days.
     */
    fun getDaysInt(): Int {
        return days.toInt()
    }
    val daysFractional: Double get() = mills.toDouble() / DAY

    // Works with timeUnit: spans under a second report raw milliseconds and longer spans report
    // whole seconds, so 90500 ms gives 90 SECONDS.
    val timeUnitQuantity: Long get () {
        val unit = this.timeUnit
        when (unit) {
            TimeUnit.MILLISECONDS -> return mills
            TimeUnit.SECONDS -> return seconds
            else -> throw RuntimeException("Unknown timeunit:" + unit)
        }
    }

    val timeUnit: TimeUnit get () {
        // unit is 0 only below one second, so only MILLISECONDS or SECONDS can come out, and
        // timeUnitQuantity handles just those two.
        if (unit == 0L)
            return TimeUnit.MILLISECONDS
        else
            return TimeUnit.SECONDS
    }

    // Returns the largest standard unit that fits at least once, or 0 below one second, so 90500
    // ms gives MINUTE. Division truncates, so -500 gives 0.
    val unit : Long get () {
        if (mills / SECOND == 0L)
            return 0L
        else if (mills / MINUTE == 0L)
            return SECOND
        else if (mills / HOUR == 0L)
            return MINUTE
        else if (mills / DAY == 0L)
            return HOUR
        else
            return DAY
    }

    // Gives the span as a count and a TimeUnit, for APIs that take both.
    fun toDurationAndTimeUnit(): Pair<Long, TimeUnit> {
        return Pair.newInstance(this.timeUnitQuantity, this.timeUnit)
    }

    fun multiply(factor: Double): TimeDelta {
        // Math.round rounds halves up, so 1001 ms × 0.5 gives 501 ms.
        return TimeDelta(Math.round(mills * factor))
    }

    infix fun add(other: TimeDelta?): TimeDelta {
        // A null operand leaves this span unchanged, in add, subtract, plus and minus alike.
        other ?: return this
        return TimeDelta(this.mills + other.mills)
    }

    fun subtract(other: TimeDelta?): TimeDelta {
        other ?: return this
        return TimeDelta(this.mills - other.mills)
    }

    operator fun plus(other: TimeDelta?) : TimeDelta {
        return add(other)
    }

    operator fun plus(other: Date) : Date {
        return addTo(other)
    }

    operator fun minus(other: TimeDelta?) : TimeDelta {
        other ?: return this
        return TimeDelta(this.mills - other.mills)
    }

    // A null time throws NullPointerException through !!.
    fun addTo(time: Long?) : Long {
        return this.mills + time!!
    }

    fun addTo(start: Date): Date {
        return Date(addTo(start.time))
    }

    fun addToNow(): Date {
        return addTo(Date())
    }

    fun subtractFrom(date: Date): Date {
        return Date(date.time - mills)
    }

    fun subtractFromNow(): Date {
        return subtractFrom(Date())
    }

    /**
     * @return true iff completed sleep
     */
    fun sleep() : Boolean {
        return Sleeper.sleep(this)
    }

    @Throws(InterruptedException::class)
    fun sleepWithInterrupt() {
        return Sleeper.sleepWithInterrupt(this)
    }

    @TransformFlag
    override fun toString(): String {
        return toString(StringFormatOption.COMPACT)
    }

    fun toStringFull() : String {
        return toString(StringFormatOption.FULL)
    }

    fun toStringMedium() : String {
        return toString(StringFormatOption.MEDIUM)
    }

    fun toStringShort() : String {
        return toString(StringFormatOption.SHORT)
    }

    fun toString(option: StringFormatOption): String {
        // Remainders keep the sign of mills, so for a negative span every component is zero or
        // negative; they are flipped to positive below, and the sign appears later as a leading
        // minus in FULL or as " ago" in the other formats.
        var days = this.mills / DAY
        var hours = this.mills % DAY / HOUR
        var minutes = this.mills % HOUR / MINUTE
        var seconds = this.mills % MINUTE / SECOND
        var mills = this.mills % SECOND

        if (this.mills < 0) {
            days *= -1
            hours *= -1
            minutes *= -1
            seconds *= -1
            mills *= -1
        }

        val builder = StringBuilder()
        var columnAdded = false

        if (this.mills < 0 && option == StringFormatOption.FULL) {
            builder.append("-")
        }

        // Days appear only when nonzero, in every format.
        if (days > 0) {
            val label = "d"
            builder.append(String.format("%d%s", days, label))
            columnAdded = true
        }

        // FULL prints hours even when they are zero; the other formats skip zero hours and zero
        // minutes.
        if (option == StringFormatOption.FULL || hours > 0) {
            if (columnAdded) {
                builder.append(" ")
            }

            var label = "h"
            if (option == StringFormatOption.MEDIUM) {
                label = "hr"
                builder.append(String.format("%d%s", hours, label))
            } else {
                builder.append(String.format("%02d%s", hours, label))
            }

            columnAdded = true
        }

        if (option == StringFormatOption.FULL || minutes > 0) {
            if (columnAdded) {
                builder.append(" ")
            }

            var label = "m"
            if (option == StringFormatOption.MEDIUM) {
                label = "min"
                builder.append(String.format("%d%s", minutes, label))
            } else {
                builder.append(String.format("%02d%s", minutes, label))
            }

            columnAdded = true
        }

        // Seconds also print when nothing else has been written, so a zero span prints "00s" in
        // COMPACT and the milliseconds are then left out.
        if (option == StringFormatOption.FULL || seconds > 0 || seconds == 0L && !columnAdded) {
            if (columnAdded) {
                builder.append(" ")
            }

            var label = "s"
            if (option == StringFormatOption.MEDIUM) {
                label = "sec"
                builder.append(String.format("%d%s", seconds, label))
            } else {
                builder.append(String.format("%02d%s", seconds, label))
            }

            columnAdded = true
        }

        // Milliseconds always appear in FULL and appear in COMPACT when nonzero. For example,
        // 90061001 ms prints in COMPACT as "1d 01h 01m 01s.001", and -1500 ms prints as "01s.500
        // ago", which fromString reads back as -1500.
        if (option == StringFormatOption.FULL
                || option == StringFormatOption.COMPACT && (mills > 0 || mills == 0L && !columnAdded)) {
            builder.append(String.format(".%03d", mills))
        }

        if (this.mills < 0 && option != StringFormatOption.FULL) {
            builder.append(PAST_LABEL)
        }

        return builder.toString()
    }

    // Picks the largest unit that fits and truncates, so 90 minutes gives "1 hour" and 59 seconds
    // gives "59 sec".
    fun toRelativeString() : String {
        if (mills / MINUTE == 0L)
            return getRelativeTimeMessage(mills / SECOND, "sec")

        else if (mills / HOUR == 0L)
            return getRelativeTimeMessage(mills / MINUTE, "min")

        else if (mills / DAY == 0L)
            return getRelativeTimeMessage(mills / HOUR, "hour")

        else
            return getRelativeTimeMessage(mills / DAY, "day")
    }

    private fun getRelativeTimeMessage(value: Long, unit: String) : String {
        var unit = unit
        // Only hour and day become plural; sec and min stay as they are, so 2 days gives "2 days"
        // but 2 minutes gives "2 min".
        if (value != 1L && (unit == "day" || unit == "hour")) {
            unit += "s"
        }
        return String.format("%d %s", value, unit)
    }

    fun toStringTimecode(): String {
        // Hours do not wrap at 24, so 26 hours prints as "26:00:00".
        val hours = mills / HOUR
        val mins = mills % HOUR / MINUTE
        val seconds = mills % MINUTE / SECOND

        return String.format("%02d:%02d:%02d", hours, mins, seconds)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TimeDelta) return false

        if (mills != other.mills) return false

        return true
    }

    override fun hashCode(): Int {
        // Folds the 64 bits the same way as Long.hashCode, so equal counts hash equally, as equals
        // requires.
        return (mills xor (mills ushr 32)).toInt()
    }

}
