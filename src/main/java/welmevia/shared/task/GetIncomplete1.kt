/*
 * Returns the task run's creation date, or the current time if unset.
 */
package welmevia.shared.task

import java.util.Date

internal object GetIncomplete1 : (TaskRun) -> Date {
    override fun invoke(it: TaskRun): Date {
        return it.created ?: Date()
    }
}
