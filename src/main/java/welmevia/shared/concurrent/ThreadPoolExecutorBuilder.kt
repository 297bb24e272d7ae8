/*
 * Fluent builder that collects a queue, rejection policy, keep-alive time and daemon flag, then
 * creates a ThreadPoolExecutor whose threads come from NamedThreadFactory. Each setter returns the
 * builder itself so calls chain. Defaults are caller-runs rejection, a one-minute keep-alive,
 * daemon threads and an unbounded LinkedBlockingQueue when no queue is chosen.
 */
package welmevia.shared.concurrent

import welmevia.shared.util.TimeDelta
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionHandler
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class ThreadPoolExecutorBuilder {

    /**
     * Caller-runs makes the submitting thread run a rejected task, which slows submitters instead
     * of throwing.
     */
    private var rejectedExecutionHandler: RejectedExecutionHandler = ThreadPoolExecutor.CallerRunsPolicy()

    private var queue: BlockingQueue<Runnable>? = null

    /**
     * Idle threads above the core count end after this period.
     */
    private var keepAliveTime: Long = 1

    private var keepAliveUnit: TimeUnit = TimeUnit.MINUTES

    private var daemon = true

    fun queue(queue: BlockingQueue<Runnable>): ThreadPoolExecutorBuilder {
        this.queue = queue
        return this
    }

    fun queueFixed(size: Int): ThreadPoolExecutorBuilder {
        // Bounded queue: with the default policy, a full queue while max threads are busy makes
        // the submitter run the task.
        this.queue = ArrayBlockingQueue(size)
        return this
    }

    fun queueVariable(): ThreadPoolExecutorBuilder {
        this.queue = LinkedBlockingQueue()
        return this
    }

    fun queueSynchronous(): ThreadPoolExecutorBuilder {
        // A SynchronousQueue holds no tasks, so each submission needs an idle thread or room for a
        // new one below max, or else it is rejected.
        this.queue = SynchronousQueue()
        return this
    }

    fun onRejectRunInCaller(): ThreadPoolExecutorBuilder {
        this.rejectedExecutionHandler = ThreadPoolExecutor.CallerRunsPolicy()
        return this
    }

    fun onRejectException(): ThreadPoolExecutorBuilder {
        this.rejectedExecutionHandler = ThreadPoolExecutor.AbortPolicy()
        return this
    }

    fun keepExtraThreadsAlive(timeDeltaStr: String): ThreadPoolExecutorBuilder {
        return keepExtraThreadsAlive(TimeDelta.fromStringOrFatal(timeDeltaStr, "ThreadPoolExecutor.keepAlive"))
    }

    fun keepExtraThreadsAlive(delta: TimeDelta?): ThreadPoolExecutorBuilder {
        this.keepAliveTime = delta!!.timeUnitQuantity
        this.keepAliveUnit = delta.timeUnit
        return this
    }

    fun daemon(isDaemon: Boolean): ThreadPoolExecutorBuilder {
        daemon = isDaemon
        return this
    }

    fun build(threadCount: Int, name: String): ThreadPoolExecutor {
        return build(threadCount, threadCount, name)
    }

    fun build(coreThreadCount: Int, maxThreadCount: Int, name: String): ThreadPoolExecutor {
        val threadFactory = NamedThreadFactory(name, daemon)
        // Without a chosen queue the pool gets an unbounded one, which never fills, so threads
        // above the core count are never started.
        val queue = this.queue ?: LinkedBlockingQueue()
        return ThreadPoolExecutor(
            coreThreadCount, maxThreadCount,
            this.keepAliveTime, this.keepAliveUnit,
            queue, threadFactory, this.rejectedExecutionHandler
        )
    }

}
