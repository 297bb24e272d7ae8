/*
 * A serializable message that carries a task's name, its context path, its SModel data and an
 * optional name for the result queue. The SerializeProp keys set the serialized field names.
 */
package welmevia.shared.task

import welmevia.shared.node.SModel
import welmevia.shared.serialization.Serialize
import welmevia.shared.serialization.SerializeProp
import welmevia.shared.util.ContextPath

@Serialize
class ExternalTaskRequest(
        @param:SerializeProp("name") val taskName: String,
        @param:SerializeProp("context") val contextPath: ContextPath,
        @param:SerializeProp("data") val taskData: SModel,
        @param:SerializeProp("result") val resultQueueName: String?
)
