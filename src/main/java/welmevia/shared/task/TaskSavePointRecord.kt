/*
 * Holds one stored savepoint: the run it belongs to, its name and its wrapped value.
 */
package welmevia.shared.task

import welmevia.shared.node.SObject
import welmevia.shared.transform.DataVal

@DataVal
data class TaskSavePointRecord(
    @property:DataVal(name = "taskRunId") val taskRunId: TaskRunId,
    @property:DataVal(name = "name") val name: String,
    @property:DataVal(name = "value") val value: SObject
)
