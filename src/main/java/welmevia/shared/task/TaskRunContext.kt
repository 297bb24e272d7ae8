/*
 * Identifies one attempt of a task run on a host.
 */
package welmevia.shared.task

class TaskRunContext(
    val taskRunId: TaskRunId,
    val runHost: String,
    val runAttempt: Int
    ) {
    override fun toString() = "${taskRunId} ${runHost};${runAttempt}"
}
