/*
 * Loads a collection of items and processes each one on a pool with an unbounded queue, tracking
 * outcomes in a Progress. Construction submits a loader task that sets the total and queues one
 * worker per item. It then marks the pool loaded and shuts the executor down, so the executor ends
 * once queued work drains. Each worker repeats doWork while the thrown exception matches one of
 * retryExs, and records any other exception as a failure.
 */
package welmevia.shared.concurrent

import welmevia.shared.util.TimeDelta
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

abstract class ProgressThreadPool<T>(
    val name: String,
    threads: Int,
    vararg val retryExs: Class<out Exception>
) {

    val progress = Progress(name)

    abstract fun load(): Collection<T>
    abstract fun doWork(item: T): Unit

    val executor = Executors.queueVariable().build(threads, name)

    @Volatile
    var loaded: Boolean = false

    fun awaitDone(time: TimeDelta): Boolean {
        if (!loaded) {
            return false
        }
        // Before loading finishes the executor has not been shut down, so this returns false
        // instead of waiting.
        return executor.awaitTermination(time.mills, TimeUnit.MILLISECONDS)
    }

    fun isDone() = loaded && progress.isDone()

    init {
        executor.submit(Runnable {
            try {
                val items = load()
                progress.totalCount = items.size
                for (item in items) {
                    executor.submit(Worker(item))
                }
            } catch (ex: Exception) {
                progress.exception(ex)
                progress.complete()
            } finally {
                loaded = true
                executor.shutdown()
            }
        })
    }

    private inner class Worker(val item: T) : Runnable {

        override fun run() {
            try {
                while (true) {
                    try {
                        doWork(item)
                        progress.success()
                        break
                    } catch (ex: Exception) {
                        val retry = retryExs.find { it.isInstance(ex) } != null
                        if (retry) continue else throw ex
                    }
                }
            } catch (ex: Exception) {
                progress.exception(ex)
            }
        }

    }

}
