/*
 * Passes when op holds between the criteria date and this date.
 */
package welmevia.downloader.status

import java.util.Date

class DateConditional(val date: Date, val op: Op) : Conditional() {
    override fun eval(criteria: Criteria): Boolean {
        return op.eval(criteria.date, date)
    }
}
