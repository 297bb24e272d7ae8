/*
 * Holds one log record of a task run: its run id, host, attempt number, optional message and
 * exception text, trace, and a creation time that defaults to when the entry is built.
 */
package welmevia.shared.task

import welmevia.shared.transform.DataVal

import java.util.Date

@DataVal
class TaskRunLogEntry(
        @DataVal(name = "taskRunId")
        val taskRunId: TaskRunId,
        @DataVal(name = "runHost")
        val runHost: String,
        @DataVal(name = "runAttempt")
        val runAttempt: Int,
        @DataVal(name = "message")
        val message: String?,
        @DataVal(name = "exception")
        val exception: String?,
        @DataVal(name = "trace")
        val trace: String,
        @DataVal(name = "created")
        val created: Date = Date()) {
    /**
     * Starts null and, unlike the constructor values, can be reassigned after construction.
     */
    var entryId: TaskRunLogEntryId? = null

}
