/*
 * Shortcuts that start a ThreadPoolExecutorBuilder with a chosen queue kind, plus fixed-size pools
 * built from it and an Executor that runs each task directly on the submitting thread.
 */
package welmevia.shared.concurrent

import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor

object Executors {

    @JvmField
    val RUN_IN_CALLER = Executor { it -> it.run() }

    @JvmField
    val NULL = RUN_IN_CALLER

    @JvmStatic
    fun fixed(name: String, threads: Int, queueSize: Int): ThreadPoolExecutor {
        // Core and max thread counts are equal, and once the bounded queue is full the builder's
        // default caller-runs policy makes the submitter run the task itself.
        return queueSize(queueSize).build(threads, name)
    }

    @JvmStatic
    fun fixedNotDaemon(name: String, threads: Int, queueSize: Int): ThreadPoolExecutor {
        return queueSize(queueSize).daemon(false).build(threads, name)
    }

    @JvmStatic
    fun queueSize(size: Int): ThreadPoolExecutorBuilder {
        return ThreadPoolExecutorBuilder().queueFixed(size)
    }

    @JvmStatic
    fun queueVariable(): ThreadPoolExecutorBuilder {
        return ThreadPoolExecutorBuilder().queueVariable()
    }

    @JvmStatic
    fun queueSynchronous(): ThreadPoolExecutorBuilder {
        return ThreadPoolExecutorBuilder().queueSynchronous()
    }
}
