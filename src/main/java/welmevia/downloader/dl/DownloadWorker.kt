/*
 * Runs on its own thread, taking items from the queue one at a time and streaming each URL into
 * the item's file, then reporting the outcome to the tracker. The observable item, bytesCopied and
 * bytesTotal show progress, and the finally block resets them after every item, including skipped
 * ones. Errors are sorted: file-fatal ones fail the item, session-fatal ones also set
 * tracker.sessionFatal, and others requeue the item until it runs out of tries. start must be
 * called to begin, and shutdown sets the flag and interrupts the thread.
 */
package welmevia.downloader.dl

import welmevia.downloader.AppInfo
import welmevia.downloader.util.BlockingVar
import welmevia.downloader.util.HttpInputStream
import welmevia.downloader.util.Log
import welmevia.downloader.util.Timer
import welmevia.downloader.util.openHttpConnection
import welmevia.shared.kotlin.extensions.ObservableValue
import welmevia.shared.string.extensions.or
import java.io.BufferedOutputStream
import java.io.FileOutputStream

class DownloadWorker(val name: String, private val queue: DownloadQueue, private val tracker: DownloadTracker) : Runnable {
  val item = ObservableValue<DownloadItem>(DownloadItem.NULL)
  @Volatile var shutdown: Boolean = false
  @Volatile var interrupt: Boolean = false
  val buffer = ByteArray(4096)
  val bytesCopied = ObservableValue(0L)
  /**
   * Reset to 10 after each item, and raised whenever more bytes arrive than it holds.
   */
  val bytesTotal = ObservableValue(10L)
  val timer = Timer().bindPause(queue.appPausedState)
  val thread = Thread(this, name)
  val working = BlockingVar(false)

  val bytesPerSecond: Float
    get() {
      val bytes = bytesCopied.value
      // Returns 0 until both bytes and elapsed time are nonzero, so there is never a division by
      // zero.
      return if (bytes == 0L || timer.time == 0L) 0f
      else { bytes.toFloat() / timer.time * 1000 }
    }

  fun start(): DownloadWorker { thread.start() ; return this }

  fun shutdown() {
    shutdown = true
    thread.interrupt()
  }

  override fun run() {
    while (!shutdown) {
      var input: HttpInputStream? = null

      try {
        bytesCopied.value = 0L
        // working is handed to the queue, and finally sets it back to false after each item.
        item.value = queue.take(working)
        val item = item.value
        timer.start()

        // Once a session error has been seen, every later item fails here without opening a
        // connection.
        if (tracker.sessionFatal.value) throw URLExpired()

        input = item.url.openHttpConnection(4000, AppInfo.userAgent)
        val sizeInBytes = input.contentLength
        if (item.file.exists()) {
          // A file is skipped only when the server reports a positive length equal to the local
          // size. Any other existing file is deleted and downloaded again.
          if (sizeInBytes > 0L && item.file.length() == sizeInBytes) {
            tracker.success(item)
            Log.info("Skipping file: ${item.file}")
            // continue still runs the finally block, so the progress state is reset.
            continue
          }
          else {
            try { item.file.delete() } catch (e: Exception) { }
            Log.info("Removed file: ${item.file}")
          }
        }

        bytesTotal.value = sizeInBytes

        Log.info("Starting download for ${item.file} from ${item.url}")
        BufferedOutputStream(FileOutputStream(item.file, false)).use {
          output ->
          loop@ while (true) {
            queue.appPausedState waitFor false // block while paused
            val bytesRead = input.read(buffer)
            if (bytesRead < 0) break@loop
            else {
              output.write(buffer, 0, bytesRead)
              bytesCopied.value += bytesRead
              // Example: if the reported size is 0, reading 4096 bytes raises the total to 4096.
              if (bytesCopied.value > bytesTotal.value) bytesTotal.value = bytesCopied.value
              // The flag is cleared first so it affects only the current item, and the exception
              // goes through the generic branch, so the item is requeued or failed by its tries.
              if (interrupt) { interrupt = false ; throw Exception("Download of ${item.file} was interrupted") }
            }
          }
        }
        Log.info("Completed download of ${item.file}: ${item.file}")
        if (!item.file.exists()) throw Exception("Completed download of ${item.file}, but the file does not exist!")
        tracker.success(item)
      }
      catch (ex: Exception) {
        val item = item.value
        val message = ex.message or ""
        // Error bodies containing these codes become FileNotActive, which is file-fatal, or
        // URLExpired. Any other exception is kept as it is.
        val ex = {
          if (message.contains("<Code>InvalidObjectState</Code>")) FileNotActive()
          else if (message.contains("<Message>Request has expired</Message>")) URLExpired()
          else ex
        }()

        // The attempt is recorded before the exception is sorted, so isOutOfTries counts this
        // failure.
        item failedAttempt ex
        when (ex) {
          is FileFatalException -> tracker.failure(item)
          is SessionFatalException -> { tracker.failure(item) ; tracker.sessionFatal.value = true }
          else -> if (item.isOutOfTries()) tracker.failure(item) else queue requeue item
        }
      }
      finally {
        input?.close()
        item.value = DownloadItem.NULL
        timer.reset()
        working.value = false
        bytesCopied.value = 0L
        bytesTotal.value = 10L
      }
    } // while (!shutdown)
  }
}
