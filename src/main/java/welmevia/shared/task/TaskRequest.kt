/*
 * Describes a request to start a named task in a context path with a list of model arguments.
 * Converts it to and from the message text "new:<name>:<context>:<JSON args>" that TaskMessage
 * carries.
 */
package welmevia.shared.task

import welmevia.shared.node.SModel
import welmevia.shared.node.SModelList
import welmevia.shared.serialization.Syntax
import welmevia.shared.string.extensions.head
import welmevia.shared.string.extensions.headTail
import welmevia.shared.string.extensions.tail
import welmevia.shared.transform.TransformException
import welmevia.shared.transform.Value
import welmevia.shared.util.ContextPath

import kotlin.jvm.JvmStatic

@Value
class TaskRequest(
    val taskName: String,
    val contextPath: ContextPath,
    val args: SModelList
) {
    companion object {
        @JvmStatic
        fun toSimpleString(data: String) = data.head(":", 2, true)

        @JvmStatic
        fun isTaskRequest(data: String) = data.startsWith("new:")

        @Value
        @JvmStatic
        @Throws(TransformException::class)
        fun fromString(data: String): TaskRequest {
            // Strips the leading prefix, then splits off the task name, leaving the context and
            // the JSON args.
            val (taskName, tail) = data.tail(":").headTail(":", 1)
            val (context, argsData) = tail.headTail(":", 1)
            val args = Syntax.JSON.deserialize(argsData) as SModelList
            val path = ContextPath.fromString(context)
            return TaskRequest(taskName, path, args)
        }

        @JvmStatic
        fun fromData(taskName: String, context: ContextPath, data: SModel): TaskRequest {
            // A single non-list model is wrapped in a one-element list, so args is always a list.
            val args = data as? SModelList ?: SModelList.of(data)
            return TaskRequest(taskName, context, args)
        }
    }

    /**
     * The context path is written through its toString, and fromString reads it back with
     * ContextPath.fromString.
     */
    @Value
    fun toData() = "new:$taskName:$contextPath:${Syntax.JSON.serialize(args)}"
}
