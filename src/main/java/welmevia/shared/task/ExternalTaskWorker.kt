/*
 * An endless loop that takes external task requests from a queue, looks up each mapping by name
 * and runs it. The message is removed only after a successful run. The status field holds the
 * current step for toString. Unknown tasks are logged and skipped, and failures are logged;
 * neither case deletes the message.
 */
package welmevia.shared.task

import welmevia.shared.queue.SQueue
import welmevia.shared.queue.SQueueLocator
import welmevia.shared.string.extensions.toDebugString
import welmevia.shared.util.TimeDelta
import org.apache.log4j.Logger

class ExternalTaskWorker(val id: Int,
                         val registry: ExternalTaskRegistry,
                         val requestQueue: SQueue<ExternalTaskRequest>,
                         val queueLocator: SQueueLocator<TaskRequest>): Runnable {
    var status = "Init"

    override fun toString(): String {
        return "ExternalTaskWorker($id): $status"
    }

    override fun run() {
        while (true){
            // Waits up to one minute; a null result means nothing arrived, and the loop then
            // sleeps one second before polling again.
            val message = requestQueue.take(TimeDelta.minutes(1))
            if(message != null){
                status = "Message: Task(${message.value.taskName})"
                log.debug(status)
                val mapping = registry.byName(message.value.taskName)
                if(mapping == null){
                    log.warn("Task(${message.value.taskName}) unknown, skipping")
                    continue
                }

                status = "Running: Task(${message.value.taskName})"
                log.debug(status)
                try {
                    val result = mapping.run(queueLocator, message.value)
                    status = "Completed: Task(${message.value.taskName}) -> $result"
                    log.debug(status)
                    requestQueue.delete(message)
                }catch (ex: Exception){
                    status = "Error: Task(${message.value.taskName}) -> ${ex.toDebugString()}"
                    log.debug(status)
                }
            }else {
                Thread.sleep(1000)
            }
        }
    }

    companion object {
        val log = Logger.getLogger(ExternalTaskWorker::class.java)
    }
}
