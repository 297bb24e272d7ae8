/*
 * Registers download items by path and turns worker outcomes into observable progress counters.
 * toItem returns the existing item for a path, re-arming it if it failed, or creates one with a
 * numbered file name when the target file name is already taken. Workers then report through
 * success or failure, which feed completedCount and remaining. timeRemaining and
 * totalBytesPerSecond are derived from the pause-aware timer. Once setFileCountFromManifest
 * receives a positive count, toItem stops growing totalItemCount.
 */
package welmevia.downloader.dl

import welmevia.downloader.util.ObservableCalc
import welmevia.downloader.util.Path
import welmevia.downloader.util.Timer
import welmevia.downloader.util.appendNumber
import welmevia.downloader.util.increase
import welmevia.shared.kotlin.extensions.ObservableVal
import welmevia.shared.kotlin.extensions.ObservableValue
import java.io.File
import java.net.URL

private val RETRY_ATTEMPTS_EACH_SESSION = 3
private const val TIME_FINISHED_UNDEFINED = -1L
private val MAX_DEFAULT_CAPACITY = 1000

/**
 * Collects Download Items and tracks the download counters
 */
class DownloadTracker(paused: ObservableVal<Boolean>) {
  /**
   * One item per path: toItem returns the stored entry for a known path instead of creating a
   * second one.
   */
  val data: HashMap<Path , DownloadItem> = HashMap(MAX_DEFAULT_CAPACITY)
  /**
   * Counts how many items have asked for each original target file, so later ones get a numbered
   * name.
   */
  private val nameMap: MutableMap<File, Int> = HashMap(MAX_DEFAULT_CAPACITY)

  val timer = Timer().bindPause(paused)

  /**
   * if false, then increment totalItemCount
   */
  private var fileCountReceivedFromManifest: Boolean = false

  var downloadedBytes: Long = 0L
  val totalItemCount = ObservableValue(0)
  val failedCount = ObservableValue(0)
  private val successCount = ObservableValue(0)
  val completedCount: ObservableCalc<Int>           = ObservableCalc(*arrayOf(successCount, failedCount)) {
    successCount.value + failedCount.value
  }
  private   val remaining: ObservableCalc<Int>      = ObservableCalc(*arrayOf(successCount, completedCount, totalItemCount)) {
    totalItemCount.value - completedCount.value
  }
  val sessionFatal = ObservableValue(false)

  val timeRemaining: Long
    get() = run {
      val doneCount = completedCount.value
      // Returns -1 until at least one item has completed.
      if (doneCount < 1) { TIME_FINISHED_UNDEFINED }
      else {
        val millsPerFile: Float = (timer.time).toFloat() / doneCount
        // Example: 10000 ms elapsed and 4 completed gives 2500 ms per file, and 6 remaining gives
        // 15000 ms.
        millsPerFile.toLong() * remaining.value
      }
    }

  val totalBytesPerSecond: Float
    get() {
      val time = timer.time
      return if (time < 1L) 0.0f
      else downloadedBytes.toFloat() / time * 1000
    }

  fun resetCounters() {
    // successCount is kept, so items that failed and are retried are counted again when they
    // finish.
    sessionFatal.value = false
    failedCount.value = 0
  }

  ////  OPERATIONS ///////////////////////////////////////////////////////////////////////// // {

  fun setFileCountFromManifest(fileCount: Int) {
    // A non-positive count is ignored, and toItem keeps counting new items itself.
    if (fileCount > 0){
      totalItemCount.value = fileCount
      fileCountReceivedFromManifest = true
    }
  }

  fun toFailedList(): List<DownloadItem> = data.values.filter { it.failed }.sortedBy { it.file }

  fun toItem(path: Path, file: File, url: URL): DownloadItem = run {
    val current = data[path]
    if (current != null) {
      if (current.failed) {
        current.url = url
        // Allows three more attempts beyond those already used, and clearing success marks the
        // item pending again.
        current.maxAttempts = current.attempts + RETRY_ATTEMPTS_EACH_SESSION
        current.success = null
      }
      current
    }
    else {
      if (!fileCountReceivedFromManifest) totalItemCount.increase()
      val nameCounter = (nameMap[file] ?: 0) + 1
      // The first request for a file keeps its name. The second gets appendNumber 2, the third
      // gets 3, and so on, keyed by the original file.
      val newFile = if (nameCounter == 1) file else { file appendNumber nameCounter }

      nameMap.put(file, nameCounter)

      DownloadItem(path, newFile, url).apply { data[path] = this }
    }
  }

  fun success(item: DownloadItem): Unit = updateCounters(item, true)

  fun failure(item: DownloadItem): Unit = updateCounters(item, false)

  /**
   * Makes the total equal the completed count, so remaining drops to zero.
   */
  fun finish() { totalItemCount.value = successCount.value + failedCount.value }

  private fun updateCounters(item: DownloadItem, isSuccess: Boolean): Unit = run {
    item.success = isSuccess
    if (isSuccess) {
      successCount.increase()
      // Several workers may report at once, so the byte total is added under the tracker's lock.
      synchronized(this) { downloadedBytes += item.file.length() }
    }
    else failedCount.increase()
  }
}
