/*
 * Builds a dependency-injection context that provides an external-task worker pool and the
 * registry it reads from. The pool singleton is assembled from the session: a thread count, the
 * registry, a request queue turned into a typed queue of ExternalTaskRequest, and a TaskRequest
 * queue locator built from the raw locator and the Transformer. It is started at startup only when
 * two flags agree, and it is stopped at shutdown. The registry is filled by passing each type
 * marked TaskExternal to its register method.
 */
package welmevia.shared.task

import welmevia.shared.collection.KeyTuple
import welmevia.shared.di.DiContext
import welmevia.shared.di.DiFactory
import welmevia.shared.di.DiSession
import welmevia.shared.di.MutableDiContext
import welmevia.shared.queue.RawQueueLocator
import welmevia.shared.queue.SQueueLocator
import welmevia.shared.queue.SQueueTemplate
import welmevia.shared.transform.Transformer

import org.apache.log4j.Logger

object ExternalTaskWorkerDiContext {
    @JvmField
    val log: Logger = Logger.getLogger(javaClass)
    @JvmField
    val KEY_THREAD_COUNT: KeyTuple<Int> = KeyTuple.from("external.threadCount", Int::class.java)
    @JvmField
    val KEY_QUEUE: KeyTuple<SQueueTemplate> = KeyTuple.from("external.queue", SQueueTemplate::class.java)
    @JvmField
    val KEY_PROCESS_TASK: KeyTuple<Boolean> = KeyTuple.from("external.processTask", Boolean::class.java)
    @JvmField
    val KEY_ALLOW_PROCESS_TASK: KeyTuple<Boolean> = KeyTuple.from("allowProcessTask", Boolean::class.java)

    @JvmStatic
    fun build(usage: String): DiContext {
        val context = MutableDiContext(javaClass, usage)

        context.registerSingleton(ExternalTaskWorkerPool::class.java, object : DiFactory<ExternalTaskWorkerPool>() {
            override fun newInstance(session: DiSession): ExternalTaskWorkerPool {
                return ExternalTaskWorkerPool(
                    threadCount = session.getInstance(KEY_THREAD_COUNT),
                    registry = session.getInstance(ExternalTaskRegistry::class.java),
                    requestQueue = session.getInstance(KEY_QUEUE).toSQueue(ExternalTaskRequest::class.java),
                    queueLocator = SQueueLocator.from(
                        session.getInstance(RawQueueLocator::class.java),
                        session.getInstance(Transformer::class.java),
                        TaskRequest::class.java
                    )
                )
            }
        }).onStartup { di, o, _ ->
            val processExtTask = di.tryInstance(KEY_PROCESS_TASK, false)
            // The pool starts only when both flags are true. For example, processTask=true with
            // allowTask unset starts it, and processTask unset never starts it.
            val allowTask = di.tryInstance(KEY_ALLOW_PROCESS_TASK, true)
            if(processExtTask) {
                if(allowTask) {
                    log.warn("ExternalTask starting ($KEY_PROCESS_TASK=$processExtTask && $KEY_ALLOW_PROCESS_TASK=$allowTask)")
                    o.start()
                }
            }
        }.onShutdown { _,o,_->
            o.stop()
        }

        // The pool factory above fetches this registry from the session, so both singletons share
        // one registry instance.
        context.registerSingleton(ExternalTaskRegistry::class.java, object : DiFactory<ExternalTaskRegistry>() {
            override fun newInstance(session: DiSession): ExternalTaskRegistry {
                return ExternalTaskRegistry(session.getInstance(Transformer::class.java))
            }
        }).forEachAnnotation<Any>(TaskExternal::class.java){ _,type,_,i ->
            i.register(type)
        }

        return context
    }
}
