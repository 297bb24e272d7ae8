/*
 * Date subclass keeping the source's milliseconds; wrap returns null for null, otherwise a new
 * instance.
 */
package welmevia.shared.util

import java.util.Date

class DateOnly(
    time: Long
) : Date(time) {
    constructor(date: Date): this(date.time)

    companion object {
        @JvmStatic
        fun wrap(date: Date?): DateOnly? {
            return date?.run { DateOnly(this) }
        }
    }
}
