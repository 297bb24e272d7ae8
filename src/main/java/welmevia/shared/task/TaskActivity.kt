/*
 * Immutable snapshot of whether a task run is running and when it was last active. The set methods
 * return modified copies rather than changing the instance. serialize writes the three fields
 * under the keys "id", "isRunning" and "lastActivity", and deserialize reads those same keys back.
 */
package welmevia.shared.task

import welmevia.shared.node.SNodeBuilder
import welmevia.shared.node.SNodeMap
import welmevia.shared.node.SObject
import welmevia.shared.serialization.Serialize
import welmevia.shared.util.TimeDelta
import kotlin.jvm.JvmStatic

@Serialize
data class TaskActivity(
        val taskRunId : TaskRunId,
        val running     : Boolean,
        val lastActivity: TimeDelta
){
    fun isRunning() = running

    fun setTaskRunId(taskRunId: TaskRunId) = copy(taskRunId = taskRunId)

    fun setRunning(running: Boolean) = copy(running = running)

    fun setLastActivity(lastActivity: TimeDelta) = copy(lastActivity = lastActivity)

    @Serialize
    fun serialize(builder: SNodeBuilder): SNodeMap {
        with(builder.newMap()) {
            put("id", taskRunId)
            put("isRunning", running)
            put("lastActivity", lastActivity)
            return this
        }
    }

    companion object {
        @JvmStatic
        @Serialize
        fun deserialize(map: SNodeMap) : TaskActivity  {
            // Each key must be present and hold a non-null SObject of the right type; a missing or
            // null value makes the cast or !! throw.
            val id = (map["id"] as SObject).deserialize(TaskRunId::class.java)!!
            // javaObjectType supplies the boxed Boolean class, which the generic deserialize call
            // needs.
            val isRunning = (map["isRunning"] as SObject).deserialize(Boolean::class.javaObjectType)!!
            val lastActivity =(map["lastActivity"] as SObject).deserialize(TimeDelta::class.java)!!
            return TaskActivity(id, isRunning, lastActivity)
        }
    }
}
