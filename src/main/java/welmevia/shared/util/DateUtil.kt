package welmevia.shared.util

import welmevia.shared.collection.Pair
import welmevia.shared.transform.TransformException

import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.regex.Pattern

/**
 * Utilities for Dates,
 * Dates are represented as java.util.Date
 */
object DateUtil {

    /**
     * "Z" writes the offset without a colon, e.g. +0100. This is the form the ISO_8601 regex
     * expects.
     */
    @JvmField
    val ISO8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ"

    /**
     * The quoted 'Z' is printed as a literal letter, not as an offset. Fields are written in the
     * default time zone, with no conversion to UTC.
     */
    private val IETFRFC3339_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'"

    @JvmStatic
    @JvmOverloads
    fun newDate(year: Int,//4 digits
                month: Int, // 1 based
                day: Int, // 1 based
                hour24: Int = 0,
                min: Int = 0,
                sec: Int = 0): Date {
        val calendar = Calendar.getInstance()
        // Calendar months are zero based, so 1 (January) is stored as 0. The calendar starts from
        // the current time, so every field the result depends on must be overwritten.
        calendar.set(year, month - 1, day, hour24, min, sec)
        // Without this, the milliseconds of the moment of the call would leak into the result.
        calendar.set(Calendar.MILLISECOND, 0)
        return Date(calendar.timeInMillis)
    }

    @JvmStatic
    fun addDays(date: Date, days: Int): Date {
        val delta = TimeDelta.days(days)
        return delta.addTo(date)
    }

    /**
     * Convert a date to a day section
     */
    @JvmStatic
    fun floorDay(date: Date): Date {
        val calendar = Calendar.getInstance()
        calendar.time = date
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.getTime()
    }

    /**
     * return date with time set to 23:59:59.999
     */
    @JvmStatic
    fun ceilingDay(date: Date): Date {
        val calendar = Calendar.getInstance()
        calendar.time = date
        calendar.set(Calendar.HOUR_OF_DAY, 23)
        calendar.set(Calendar.MINUTE, 59)
        calendar.set(Calendar.SECOND, 59)
        calendar.set(Calendar.MILLISECOND, 999)
        return calendar.getTime()
    }

    /**
     * return a date with the date set to the first day of the month, and the time set to 00:00:00.000
     */
    @JvmStatic
    fun floorMonth(date: Date): Date {
        val calendar = Calendar.getInstance()
        calendar.time = date
        calendar.set(Calendar.DAY_OF_MONTH, 1)
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.getTime()
    }

    /**
     * return a date with the date set to the last day of the month, and the time set to 23:59:59.999
     */
    @JvmStatic
    fun ceilingMonth(date: Date): Date {
        val calendar = Calendar.getInstance()
        calendar.time = date
        // Read after the time is set, so it reflects that date's month: 29 for February 2024, 30
        // for April.
        val max = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
        calendar.set(Calendar.DAY_OF_MONTH, max)
        calendar.set(Calendar.HOUR_OF_DAY, 23)
        calendar.set(Calendar.MINUTE, 59)
        calendar.set(Calendar.SECOND, 59)
        calendar.set(Calendar.MILLISECOND, 999)
        return calendar.getTime()
    }

    /**
     * add months to a given date
     * @param date the starting date
     * @param months the number of month to add
     * @return the date moved by the given number of months
     */
    @JvmStatic
    fun addMonths(date: Date, months: Int): Date {
        val calendar = Calendar.getInstance()
        calendar.time = date
        // The day is clamped to the target month's length: Jan 31 plus 1 month gives Feb 29 in
        // 2024.
        calendar.add(Calendar.MONTH, months)
        return calendar.getTime()
    }

    @JvmStatic
    fun applyTimeZone(date: Date): Date {
        val timezone = TimeZone.getDefault()
        // rawOffset leaves out daylight saving. In summer the shift is one hour smaller than the
        // wall-clock offset.
        val adjustment = timezone.rawOffset
        return Date(date.time + adjustment)
    }

    @JvmStatic
    fun toYearMonDayInt(date: Date?): Int? {
        if (date == null)
            return null

        // Built per call because SimpleDateFormat is not thread-safe, so no instance is shared.
        // The same holds for the other formatters here.
        val format = SimpleDateFormat("yyyyMMdd")
        val str = format.format(date)
        // "yyyyMMdd" read as a number, e.g. 20240315. Ordering by this value matches ordering by
        // calendar day.
        return str.toInt()
    }

    @JvmStatic
    fun toEpochTimeInSeconds(date: Date?): Int? {
        if (date == null)
            return null
        // Integer division truncates toward zero. A pre-1970 time of -1500 ms gives -1, not -2.
        return (date.time / TimeDelta.SECOND).toInt()
    }

    /**
     * Write date as log
     */
    @JvmStatic
    fun toStringYMD_HMS(date: Date?): String {
        if (date == null)
            return ""
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        return format.format(date)
    }

    /**
     * The ISO8601 format
     */
    @JvmStatic
    fun toStringISO8601(date: Date?): String {
        if (date == null)
            return ""
        val format = SimpleDateFormat(ISO8601_FORMAT)
        return format.format(date)
    }

    /**
     * An interpretation of RFC3339
     */
    @JvmStatic
    fun toStringIETFRFC3339(date: Date?): String {
        if (date == null)
            return ""
        val format = SimpleDateFormat(DateUtil.IETFRFC3339_FORMAT)
        return format.format(date)
    }

    @JvmStatic
    fun toStringFilenameVerbose(date: Date?): String {
        if (date == null)
            return ""
        // Dashes stand in for colons, which many file systems reject in names.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss")
        return format.format(date)
    }

    @JvmStatic
    fun toStringFilenameCompact(date: Date?): String {
        if (date == null)
            return ""
        val format = SimpleDateFormat("yyyyMMdd'T'HHmmss")
        return format.format(date)
    }

    @JvmStatic
    fun toStringFilenameCompactWithMills(date: Date?): String {
        if (date == null)
            return ""
        val format = SimpleDateFormat("yyyyMMdd'T'HHmmss'm'SSS")
        // The literal 'm' separates seconds from milliseconds: 20240315T142530m007.
        return format.format(date)
    }

    @JvmStatic
    fun toStringMonthDayHourMinutes(date: Date?): String {
        if (date == null)
            return ""
        val format = SimpleDateFormat("MM-dd HH:mm")
        return format.format(date)
    }

    @JvmStatic
    fun toStringHourMinutes(date: Date?): String {
        if (date == null)
            return ""
        val format = SimpleDateFormat("HH:mm")
        return format.format(date)
    }

    @JvmStatic
    fun toStringDateOnly(date: Date?): String {
        if (date == null)
            return ""
        val format = SimpleDateFormat("yyyy-MM-dd")
        return format.format(date)
    }

    @JvmStatic
    fun toStringDateOnlyCompact(date: Date?): String {
        if (date == null)
            return ""
        val format = SimpleDateFormat("yyyyMMdd")
        return format.format(date)
    }

    @JvmStatic
    fun toStringGMT(date: Date?): String {
        if (date == null)
            return ""
        // Day and month names follow the default locale. The fields are in the default time zone,
        // with "GMT" written as literal text.
        return SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'").format(date)
    }

    @JvmStatic
    fun toString(date: Date?, formatStr: String): String {
        if (date == null)
            return ""
        val format = SimpleDateFormat(formatStr)
        return format.format(date)
    }

    @JvmStatic
    @Throws(ParseException::class)
    fun fromStringISO8601(input: String): Date? {
        return fromString(input, ISO8601_FORMAT)
    }

    @JvmStatic
    @Throws(ParseException::class)
    fun fromStringDateOnly(input: String): Date? {
        return fromString(input, "yyyy-MM-dd")
    }

    @JvmStatic
    @Throws(ParseException::class)
    fun fromString(input: String?, formatStr: String): Date? {
        if (input == null)
            return null
        val input = input.trim()
        if (input.isEmpty())
            return null
        val format = SimpleDateFormat(formatStr)
        // Lenient parsing rolls fields that are out of range into the next unit: "2024-02-30"
        // becomes 2024-03-01.
        format.isLenient = true
        return format.parse(input)
    }

    /**
     * Allow the user to specify the pattern to be used when parsing input.
     *
     * The given patterns are tried in order; when none of them parses the input,
     * the input is matched against all known [DatePattern]s.
     *
     * @param input the value to be parse
     * @param patterns leave empty, or pass in partial, known patterns
     * @return the parsed Date, null when input is null or trimmed empty
     */
    @JvmStatic
    @Throws(TransformException::class)
    fun fromString(input: String?, vararg patterns: DatePattern): Date? {
        if (input == null)
            return null
        val input = input.trim()
        if (input.isEmpty())
            return null
        for (pattern in patterns) {
            try {
                // DateFormat.parse(String) may stop before the end of the input. A short pattern
                // given here can accept a longer string: YEAR_ONLY reads "2024-03-15" as the start
                // of 2024.
                return pattern.getDateFormat().parse(input)
            } catch (e: ParseException) {
            }
        }
        // Reached only when no pattern was given or every given one failed. Pattern matching then
        // picks one by regex.
        try {
            return DateUtil.fromString(input)
        } catch (ex: Exception) {
            // The fallback already throws TransformException, so it is rethrown as is rather than
            // wrapped twice.
            if (ex is TransformException)
                throw ex
            else
                throw TransformException(ex)
        }
    }

    /**
     * The regex only selects a pattern; the parsing itself is done by the format string.
     */
    enum class DatePattern private constructor(private val format: String, datePattern: String) {
        /**
         * Matcher.matches() needs the whole input to match, so a missing "^" changes nothing.
         */
        ECMA_ISO_DATE("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}Z\$"),
        FULL("yyyy-MM-dd'T'HH:mm:ss.S", "^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{1,3}\$"),
        NO_MILLIS("yyyy-MM-dd'T'HH:mm:ss", "^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\$"),

        ISO_8601(DateUtil.ISO8601_FORMAT, "^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}[-+]\\d{4}\$"),
        /**
         * "XXX" writes and reads an offset with a colon, e.g. +01:00.
         */
        ISO_8601_2("yyyy-MM-dd'T'HH:mm:ssXXX", "^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}[-+]\\d{2}\\:\\d{2}\$"),

        WITH_TZ("yyyy-MM-dd'T'HH:mm:ss.SSSZ", "^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}[-+]\\d{4}\$"),
        WITH_TZ2("yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                "^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}[-+]\\d{2}\\:\\d{2}\$"),

        DATE_ONLY("yyyy-MM-dd", "^\\d{4}-\\d{2}-\\d{2}\$"),

        DATE_ONLY_UI_PICKER("MM/dd/yyyy", "^\\d{1,2}/\\d{1,2}/\\d{4}\$"),
        DATE_AND_TIME_UI_PICKER("MM/dd/yyyy HH:mm", "^\\d{1,2}/\\d{1,2}/\\d{4} \\d{2}:\\d{2}\$"),


        YEAR_ONLY("yyyy", "^\\d{4}\$"),

        MONTH_DAY_YEAR("MMM dd yyyy hh:mmaa", "\\w{3}  ?\\d{1,2} \\d{4}  ?\\d{1,2}:\\d{2}(PM|AM)\$");
        internal val pattern: Pattern

        init {
            this.pattern = Pattern.compile(datePattern)
        }

        fun getDateFormat(): DateFormat {
            val dateFormat = SimpleDateFormat(format)
            dateFormat.isLenient = true
            return dateFormat
        }

        fun parse(input: String): Date {
            try {
                return getDateFormat().parse(input)
            } catch (e: Exception) {
                throw FatalException(String.format("Problem parsing input [%s] using %s", input, this), e)
            }

        }

        fun format(input: Date?): String? {
            if (input == null)
                return null
            return getDateFormat().format(input)
        }

        override fun toString(): String {
            // The regex appears in the text, so the error message from parse names the pattern
            // that was tried.
            return name + '[' + pattern + ']'
        }
    }

    /**
     * Return a date or null for an input string
     * the input is trimmed, and matched against all known patterns
     * @param input the input to parse
     * @return a java.util.Date
     */
    @JvmStatic
    @Throws(TransformException::class)
    fun fromString(input: String?): Date? {
        if (input == null)
            return null
        val input = input.trim()
        if (input.isEmpty())
            return null
        try {
            // Declaration order decides which pattern is tried first, and the first full regex
            // match wins. The regexes are written so that one input fits at most one pattern.
            for (datePattern in DateUtil.DatePattern.values()) {

                val matcher = datePattern.pattern.matcher(input)
                if (matcher.matches()) {
                    return datePattern.parse(input)
                }
            }
            // This is thrown inside the try. Like any parse failure, the caller sees it wrapped in
            // a TransformException.
            throw FatalException("Unable to find a pattern to match input: " + input)
        } catch (ex: Exception) {
            throw TransformException("Unable to parse date from string: " + input, ex)
        }

    }

    @JvmStatic
    fun fromStringOrNull(input: String?): Date? {
        if (input == null)
            return null
        try {
            return DateUtil.fromString(input)
        } catch (e: Exception) {
            return null
        }

    }

    @JvmStatic
    fun isSameMonth(left: Date?, right: Date?): Boolean {
        if (left == null || right == null)
            return false
        // Equal floors mean the same year and month in the default time zone.
        return DateUtil.floorMonth(left) == DateUtil.floorMonth(right)
    }

    @JvmStatic
    fun isSameDay(left: Date?, right: Date?): Boolean {
        if (left == null || right == null)
            return false
        // Compares calendar days in the default time zone, so 23:59 and 00:01 on the next day are
        // different days.
        val leftVal = DateUtil.toStringDateOnlyCompact(left)
        val rightVal = DateUtil.toStringDateOnlyCompact(right)
        return leftVal == rightVal
    }

    @JvmStatic
    fun isFirstDayOfMonth(date: Date): Boolean {
        return DateUtil.isDayOfMonth(date, 1)
    }

    @JvmStatic
    fun isLastDayOfMonth(date: Date): Boolean {
        return DateUtil.isDayOfMonth(date, -1)
    }

    /**
     * determine if a date is a given day of the month
     *
     * @param date the input date
     * @param day must be positive or negative.
     *            1 = first day of month
     *            2 = second day of month
     *            -1 = last day of month
     *            -3 = third to last day of month
     */
    @JvmStatic
    fun isDayOfMonth(date: Date, day: Int): Boolean {
        var day = day
        if (day == 0)
            // Zero has no meaning in either direction, so it is rejected.
            throw IllegalArgumentException("dates start with 1")
        val c = Calendar.getInstance()
        c.time = date
        if (day < 0)
            // A negative day counts back from the month's end. In a 30-day month, -1 becomes 30
            // and -3 becomes 28.
            day += c.getActualMaximum(Calendar.DAY_OF_MONTH) + 1
        return c.get(Calendar.DAY_OF_MONTH) == day
    }

    /**
     * see [DateUtil.isInRange]
     */
    @JvmStatic
    fun isInRange(test: Date?, range: Pair<Date, Date>): Boolean {
        return DateUtil.isInRange(test, range.first, range.second)
    }

    /**
     * Test for a date to be within a range of two dates
     *
     * @param test the date to test for within the range
     * *
     * @param lower the optional lower bound the range, may be null
     * *
     * @param upper the optional upper bound the range , may be null
     * *
     * @return true when all the following conditions are met
     * *     date is not null
     * *     date >= lower, if lower is not null
     * *     date <= upper, if upper is not null
     */
    @JvmStatic
    fun isInRange(test: Date?, lower: Date?, upper: Date?): Boolean {
        if (test == null)
            return false

        if (lower != null && test.before(lower))
            return false

        // Both bounds are inclusive, and a null bound leaves that side open.
        return !(upper != null && test.after(upper))

    }

    @JvmStatic
    fun getNumberOfDaysInMonth(date: Date): Int {
        val c = Calendar.getInstance()
        c.time = date
        return c.getActualMaximum(Calendar.DAY_OF_MONTH)
    }

    @JvmStatic
    fun trunc(input: Date?): Date? {
        if (input == null)
            return null
        val c = Calendar.getInstance()
        c.time = input
        c.set(Calendar.HOUR_OF_DAY, 0)
        c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0)
        // Same result as floorDay, except that null passes through as null.
        return c.time
    }

    /**
     * Set the date to the 0th minute of its hour
     */
    @JvmStatic
    fun truncToHour(input: Date?): Date? {
        if (input == null)
            return null
        val c = Calendar.getInstance()
        c.time = input
        c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0)
        return c.time
    }

    /**
     * take in a Java date, and return an integer of the day of year

     * @param date Java date
     * @return the day of the year, starting with 1
     */
    @JvmStatic
    fun dayOfYear(date: Date): Int {
        val c = Calendar.getInstance()
        c.time = date
        return c.get(Calendar.DAY_OF_YEAR)
    }

    /**
     * same as [.dayOfYear]
     */
    @JvmStatic
    fun dayOfYear(date: Long): Int {
        return DateUtil.dayOfYear(Date(date))
    }

    /**
     * given a military time - return the number of mills from now

     * @param now          the current time
     * *
     * @param militaryTime 24 hour based time of day, thus 1200 is noon, 2500 is 1am
     * *
     * @return the number of mills, when the result is less than zero, 1 full day, in mills, is added to result
     */
    @JvmStatic
    fun millsTillMinuteOfDay(now: Date, militaryTime: Int): Long {
        val cal = Calendar.getInstance()
        cal.time = now
        // Hours of 24 or more roll into the next day on a lenient calendar: 2500 gives 01:00 the
        // next day.
        val hourOfDay = militaryTime / 100
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay)
        val minutes = militaryTime % 100
        cal.set(Calendar.MINUTE, minutes)
        // Seconds and milliseconds keep the values from now, so the delta is a whole number of
        // minutes.
        val time = cal.time
        var delta = time.time - now.time
        // A time already passed today is moved to tomorrow. From 14:00, target 1230 gives -90
        // minutes + 24 h = 22.5 h. An equal time gives 0.
        if (delta < 0) {
            delta += TimeDelta.DAY
        }
        return delta
    }

    @JvmStatic
    fun sameDate(expect: Date?, test: Date?): Boolean {
        if (expect == null || test == null) {
            // Two nulls count as the same, while one null does not.
            return expect == null && test == null
        }
        val delta = Math.abs(expect.time - test.time)
        // True when the two are less than 24 hours apart, even across midnight. This is not a
        // calendar-day test.
        return delta < TimeDelta.DAY
    }

    /**
     * Same as compare(date1, date2, false) == 0
     */
    @JvmStatic
    fun areEqual(date1: Date, date2: Date): Boolean {
        return DateUtil.compare(date1, date2, false) == 0
    }

    /**
     * Compare result for sorting

     * @param left the left side
     * *
     * @param right the right side
     * *
     * @param nullFirst the behavior when left or right is null.
     * *    when true
     * *      if left == right, return 0
     * *      if left == null, return -1
     * *      if right == null, return 1
     * *    when false
     * *      if left == right, return 0
     * *      if left == null, return 1
     * *      if right == null, return -1
     * *
     * *    note that both the left == right and left == null and right == null
     * *     check will returned true when both ( left == null and right == null )
     * *
     * @return  the value 0 if left == right;
     * *          a value less than 0 if left < right;
     * *          and a value greater than 0 if left > right
     */
    @JvmStatic
    fun compare(left: Date?, right: Date?, nullFirst: Boolean): Int {
        // Identity first, so two nulls give 0 before the null branches run.
        if (left === right) // catches when both null and same object
            return 0
        if (left == null)
            return if (nullFirst) -1 else 1
        if (right == null)
            return if (nullFirst) 1 else -1
        return left.compareTo(right)
    }

    /**
     * Perform multiple test on a single instance
     */
    @JvmStatic
    fun test(left: Date): DateTest {
        return DateTest(left)
    }

    /**
     * Provides null safe means to testing dates
     */
    class DateTest(private val left: Date?) {

        val isNull: Boolean
            get() = left == null

        /**
         * A null on either side gives false, so isBefore and isAfter can both be false.
         */
        fun isBefore(right: Date?): Boolean {
            if (left == null) return false
            return if (right == null) false else left.before(right)
        }

        fun isLessThan(right: Date): Boolean {
            return isBefore(right)
        }

        fun isAfter(right: Date?): Boolean {
            if (left == null) return false
            return if (right == null) false else left.after(right)
        }

        fun isMoreThan(right: Date): Boolean {
            return isAfter(right)
        }
    }


    @JvmStatic
    fun getYear(date: Date): Int {
        val cal = Calendar.getInstance()
        cal.time = date
        return cal.get(Calendar.YEAR)
    }

    @JvmStatic
    fun getMonth(date: Date): Int {
        val cal = Calendar.getInstance()
        cal.time = date
        // Calendar.MONTH is zero based; the +1 returns 1 for January.
        return cal.get(Calendar.MONTH) + 1
    }

    @JvmStatic
    fun getDayOfMonth(date: Date): Int {
        val cal = Calendar.getInstance()
        cal.time = date
        return cal.get(Calendar.DAY_OF_MONTH)
    }
}
