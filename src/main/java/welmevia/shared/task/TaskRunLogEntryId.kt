/*
 * Wraps the integer id of a log entry, which prints as its bare decimal number.
 */
package welmevia.shared.task

import welmevia.shared.transform.Value

@Value
data class TaskRunLogEntryId(@Value val value: Int) {

    override fun toString(): String {
        return "" + value
    }
}
