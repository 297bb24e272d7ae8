/*
 * Holds a queued task id or a direct result; toString prefers the task id.
 */
package welmevia.shared.event

import welmevia.shared.task.TaskRunId

data class CallResult<out T>(
    val taskId: TaskRunId? = null,
    val result: T? = null
) {
    override fun toString(): String {
        return taskId?.toString() ?: result?.toString() ?: "CallResult(NULL)"
    }
}
