/*
 * Formats a Date into fixed text patterns, parses one pattern back and reads its weekday, all in
 * the default time zone and locale.
 */
package welmevia.shared.date.extensions

import welmevia.shared.util.TimeDelta

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

fun Date.toString(format: String): String {
    // Each call builds its own formatter, so no SimpleDateFormat instance is shared.
    val formatter = SimpleDateFormat(format)
    return formatter.format(this)
}

fun Date.toStringDateCompact(): String = toString("yyyyMMdd")

fun Date.toStringDate(): String = toString("yyyy-MM-dd")

fun Date.toStringDateTimeMills(): String = toString("yyyy-MM-dd HH:mm:ss.SSS")

/** Time elapsed from this date until now. */
fun Date.age(): TimeDelta = TimeDelta.toNow(this)

/** Parses a date in the form "yyyy-MM-dd HH:mm". */
@Throws(ParseException::class)
fun date(ymdhm: String): Date {
    val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm")
    // Throws ParseException when the text does not fit the pattern.
    return formatter.parse(ymdhm)
}

fun Date.getDayOfWeek(): Int {
    val cal = Calendar.getInstance()
    cal.time = this
    // Returns a Calendar constant, from 1 for Sunday to 7 for Saturday.
    return cal.get(Calendar.DAY_OF_WEEK)
}
