/*
 * FutureDate that always returns the Date it holds; equality compares that date.
 */
package welmevia.shared.util

import java.util.Date

data class FixedDate(private val date: Date) : FutureDate {

    override fun toDate(): Date? = date
}
