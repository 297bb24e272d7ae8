/*
 * Runs a fixed set of ExternalTaskWorker objects on a daemon keep-alive thread group, and every
 * worker shares the same registry, request queue and locator. start and stop drive that group. Two
 * RMI methods report the status of each worker and the registered task types as newline-joined
 * text.
 */
package welmevia.shared.task

import welmevia.shared.collection.extensions.listFn
import welmevia.shared.concurrent.KeepAliveThreadGroup
import welmevia.shared.queue.SQueue
import welmevia.shared.queue.SQueueLocator
import welmevia.shared.rmi.RmiInterface
import welmevia.shared.rmi.RmiMethod

import org.apache.log4j.Logger

@RmiInterface
class ExternalTaskWorkerPool(
    val threadCount:Int,
    val registry: ExternalTaskRegistry,
    val requestQueue: SQueue<ExternalTaskRequest>,
    val queueLocator: SQueueLocator<TaskRequest>
){
    companion object{ val log:Logger= Logger.getLogger(Companion.javaClass) }

    val threadGroup = KeepAliveThreadGroup("external-task").setDaemon(true)
    /**
     * The workers are created eagerly at construction, so getStatus can list them before start is
     * called.
     */
    val workers = listFn(threadCount) { ExternalTaskWorker(it,registry,requestQueue,queueLocator) }

    fun start(){
        threadGroup.start(workers)
        log.info("started")
    }

    fun stop(){
        threadGroup.shutdown()
        log.info("shutdown")
    }

    @RmiMethod("/external-task/workers")
    fun getStatus(): String {
        return workers.joinToString("\n") { "${it.id}: ${it.status}" }
    }

    @RmiMethod("/external-task/task")
    fun getTaskDefined(): String {
        // Each line shows the first value of a registry pair, then the simple class name of its
        // second value.
        return registry.list().joinToString("\n") { "${it.first}:${it.second.simpleName}" }
    }

}
