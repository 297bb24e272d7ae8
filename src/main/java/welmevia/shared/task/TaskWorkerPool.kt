/*
 * Creates a fixed number of task workers at construction and runs them in a daemon thread group.
 * Their status is exposed over RMI both as text and as JSON. startWorkerThreads must be called
 * before any work runs, and shutdownWorkerThreads stops the group. Both status views walk the same
 * worker list and add up per-worker counters into pool totals.
 */
package welmevia.shared.task

import welmevia.shared.concurrent.KeepAliveThreadGroup
import welmevia.shared.io.DiskSpaceManager
import welmevia.shared.json.Json
import welmevia.shared.rmi.RmiInterface
import welmevia.shared.rmi.RmiMethod
import welmevia.shared.util.FactorySource
import welmevia.shared.util.FatalException

@RmiInterface
class TaskWorkerPool(name: String, taskWorkerSource: FactorySource<TaskWorker>, threadCount: Int, private val diskSpaceManager: DiskSpaceManager) {

  private val workers: MutableList<TaskWorker> = ArrayList(threadCount)
  private val threadGroup: KeepAliveThreadGroup

  init {

    // The factory stays open only while the workers are created.
    val factory = taskWorkerSource.open(TaskWorkerPool::class.java.simpleName + ".open")

    try {
      for (i in 0 until threadCount) {
        workers.add(factory.instance)
      }
    }
    catch (ex: Exception) {
      // Any failure while creating workers aborts the pool instead of leaving it with fewer
      // workers.
      throw FatalException(ex)
    }
    finally {
      // Closed whether creation succeeded or failed.
      factory.close()
    }

    threadGroup = KeepAliveThreadGroup("task-$name").setDaemon(true)
  }

  @get:RmiMethod("/task/workers")
  val workerStatus: String
    get() {
      val builder = StringBuilder()
      var i = 0
      var lastHourTasksPerMinute = 0.0
      var lastHourCompletedCount = 0
      var totalCompletedCount = 0

      for (it in workers) {
        i++
        builder.append(i).append(": ").append(it).append("\n")
        // Pool throughput is the sum over workers; for example, two workers at 1.5 and 0.5 tasks
        // per minute give 2.000.
        lastHourTasksPerMinute += it.lastHourCountPerMinute
        lastHourCompletedCount += it.lastHourCompletedCount
        totalCompletedCount += it.completedCount
      }
      builder
          .append(String.format("Last Hour (Pool): %,d processed / %1.3f TPM (Total Completed: %,d) \n", lastHourCompletedCount, lastHourTasksPerMinute, totalCompletedCount))

      builder
          .append(String.format("DiskSpaceManager: %s\n", diskSpaceManager.toString()))

      return builder.toString()
    }

  @get:RmiMethod("/task/workers.js")
  val workerStatusJson: String
    get() {
      var lastHourTasksPerMinute = 0.0
      var lastHourCompletedCount = 0
      var totalCompletedCount = 0
      val workersData = mutableListOf<Any>()

      for (it in workers) {
        lastHourTasksPerMinute += it.lastHourCountPerMinute
        lastHourCompletedCount += it.lastHourCompletedCount
        totalCompletedCount += it.completedCount
        workersData.add(it.toDataMap())
      }

      // Holds the same totals as the text view, plus one data map per worker.
      val dataMap: Map<String, Any> = mapOf(
          "workers" to workersData,
          "lastHourTasksPerMinute" to lastHourTasksPerMinute,
          "lastHourCompletedCount" to lastHourCompletedCount,
          "totalCompletedCount" to totalCompletedCount,
          "diskSpaceManager" to diskSpaceManager.toDataMap()
      )
      return Json.serialize(dataMap)
    }

  override fun toString(): String {
    // Gives the full per-worker text report.
    return workerStatus
  }

  val threads: List<Thread>
    get() {
      return threadGroup.getThreads()
    }

  fun startWorkerThreads() {
    threadGroup.start(workers)
  }

  fun shutdownWorkerThreads() {
    threadGroup.shutdown()
  }
}
