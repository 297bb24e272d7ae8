/*
 * Runs each Worker on its own daemon thread, started during construction, with every thread
 * pulling items from one shared Generator and handing each non-null item to its worker. A volatile
 * shutdown flag tells runners to stop once the generator returns null. awaitCompletion sets that
 * flag and then blocks on a latch that each runner counts down after closing the generator and
 * shutting down its worker.
 */
package welmevia.shared.concurrent

import welmevia.shared.collection.Generator
import org.apache.log4j.Logger
import java.util.concurrent.CountDownLatch

open class GeneratorWorkerSet<T>(
    val name: String,
    val generator: Generator<T>,
    val workers: List<Worker<T>>
) {

    private val threadFactory = NamedThreadFactory(name, true)
    /**
     * One count per worker, so awaitCompletion returns only after every runner has finished.
     */
    private val completeLatch = CountDownLatch(workers.size)

    @Volatile
    private var shutdown: Boolean = false

    val runners = workers.map { WorkerRunner(it) }
    val threads = runners.map { threadFactory.newThread(it).apply { start() } }

    fun shutdown(): Unit {
        shutdown = true
    }

    fun awaitCompletion(): Unit {
        shutdown()
        completeLatch.await()
    }

    inner class WorkerRunner(val worker: Worker<T>) : Runnable {
        override fun run(): Unit {
            try {
                while (true) {
                    // An interrupt or any other exception restarts this pull loop instead of
                    // ending the runner, and other exceptions are logged first; only the break
                    // below ends it.
                    try {
                        // keep pulling items; stop only once the generator is empty and shutdown was requested
                        while (true) {
                            val item = generator.next()
                            if (item != null) {
                                worker.doWork(item)
                            } else if (shutdown) {
                                break
                            }
                        }
                        break
                    } catch (ignore: InterruptedException) {
                    } catch (ex: Exception) {
                        log.warn(ex, ex)
                    }
                }
            } finally {
                generator.close()
            }
            worker.shutdown()
            completeLatch.countDown()
        }
    }

    companion object {
        val log = Logger.getLogger(WorkerRunner::class.java)
    }

}
