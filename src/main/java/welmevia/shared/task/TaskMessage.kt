/*
 * Wraps a queue message that holds either a task run id or a serialized new-task request, told
 * apart by the "new:" prefix test.
 */
package welmevia.shared.task

import welmevia.shared.transform.TransformException
import welmevia.shared.transform.Value

import kotlin.jvm.JvmStatic

@Value
class TaskMessage(
    @Value
    val data: String
) {
    companion object {
        @JvmStatic
        fun from(id: TaskRunId) = TaskMessage(id.value)

        @JvmStatic
        fun from(request: TaskRequest) = TaskMessage(request.toData())
    }

    override fun toString() = if (isNewTask) TaskRequest.toSimpleString(data) else data

    /**
     * Each message is exactly one kind, since this is the negation of isNewTask.
     */
    val isTaskId get() = !isNewTask
    val isNewTask get() = TaskRequest.isTaskRequest(data)

    fun toTaskRunId() = TaskRunId(data)

    @Throws(TransformException::class)
    fun toTaskRequest() = TaskRequest.fromString(data)
}
