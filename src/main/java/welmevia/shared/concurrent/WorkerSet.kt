/*
 * Runs each worker on its own thread, started by the constructor, with all of them taking items
 * from one shared queue. addToQueue blocks while a bounded queue is full. shutdown raises a flag
 * and interrupts every thread. Each runner then drains the remaining items, calls its worker's
 * shutdown and counts down the latch, so awaitCompletion returns once every runner has exited.
 */
package welmevia.shared.concurrent

import org.apache.log4j.Logger
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.BlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue

class WorkerSet<T>(val name: String, val queue: BlockingQueue<T>, val workers: List<Worker<T>>) {

    companion object {

        val log = Logger.getLogger(WorkerSet::class.java)

        fun <T> synchronousQueue(name: String, workers: List<Worker<T>>): WorkerSet<T> {
           // Capacity equals the worker count. An empty list gives capacity 0, which
           // ArrayBlockingQueue rejects with IllegalArgumentException.
           return fixedQueue(workers.size, name, workers)
        }

        fun <T> fixedQueue(size: Int, name: String, workers: List<Worker<T>>): WorkerSet<T> {
            return WorkerSet(name, ArrayBlockingQueue(size), workers)
        }

        fun <T> unboundedQueue(name: String, workers: List<Worker<T>>): WorkerSet<T> {
            return WorkerSet(name, LinkedBlockingQueue(), workers)
        }
    }

    @Volatile
    private var shutdown = false

    private val threadFactory = NamedThreadFactory(name, true)
    /**
     * Holds one count per runner, and each runner counts down once as it exits.
     */
    private val completeLatch = CountDownLatch(workers.size)

    val runners: List<WorkerRunner> = workers.map { WorkerRunner(it) }
    /**
     * Declared after the queue, the flag and the latch, so those are set before any thread starts
     * running.
     */
    val threads: List<Thread> = runners.map { threadFactory.newThread(it).apply { start() } }

    fun addToQueue(item: T) {
        queue.put(item)
    }

    fun shutdown() {
        shutdown = true
        for (thread in threads) {
            thread.interrupt()
        }
    }

    fun awaitCompletion() {
        shutdown()
        completeLatch.await()
    }

    inner class WorkerRunner(val worker: Worker<T>) : Runnable {
        override fun run() {
            while (true) {
                // After shutdown, keep draining until the queue is empty
                if (shutdown) {
                    if (queue.isEmpty()) {
                        worker.shutdown()
                        completeLatch.countDown()
                        return
                    }
                }
                try {
                    // poll returns null if another runner took the last item after the isEmpty
                    // check. continue then rechecks the flag.
                    val item = (if (shutdown) queue.poll() else queue.take()) ?: continue
                    worker.doWork(item)
                } catch (ignore: InterruptedException) {
                } catch (ex: Exception) {
                    // A failing item is logged, and the runner goes on to the next one.
                    log.warn(ex, ex)
                }
            }
        }

    }
}
