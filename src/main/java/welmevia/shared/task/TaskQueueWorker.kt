/*
 * Holds one queue's worker settings, as read by TaskQueueWorkers.
 */
package welmevia.shared.task

class TaskQueueWorker(
    val queueName: String,
    val enabled: Boolean,
    val queueReference: String?,
    val threadCount: Int
) {}
