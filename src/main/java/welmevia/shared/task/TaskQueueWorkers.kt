/*
 * Builds worker settings from a serialized map keyed by queue name, one worker per key, and
 * exposes those marked enabled.
 */
package welmevia.shared.task

import welmevia.shared.node.SNodeBuilder
import welmevia.shared.node.SNodeMap
import welmevia.shared.serialization.Serialize
import welmevia.shared.transform.TransformException

import kotlin.jvm.JvmStatic

@Serialize
class TaskQueueWorkers(
    @Suppress("MemberVisibilityCanBePrivate")
    val queueWorkers: List<TaskQueueWorker>
) {
    /**
     * Filters afresh on every read, so nothing is cached.
     */
    val enabled get() = queueWorkers.filter { it.enabled }

    companion object {
        @Serialize
        @JvmStatic
        @Throws(TransformException::class)
        fun deserialize(data: SNodeMap) = TaskQueueWorkers(
            queueWorkers = data.keys.map { queueName ->
                val info = data[queueName]
                // Absent fields take defaults: processTask false, so a queue stays disabled unless
                // set; no queue reference; zero threads.
                TaskQueueWorker(
                    queueName = queueName,
                    enabled = info.tryGet("processTask", Boolean::class.java, false),
                    queueReference = info.tryGet("queue", String::class.java, null),
                    threadCount = info.tryGet("threadCount", Int::class.java, 0)
                )
            }
        )
    }

    @Serialize
    @Throws(TransformException::class)
    fun serialize(builder: SNodeBuilder): SNodeMap {
        throw RuntimeException("serialize not implemented")
    }
}
