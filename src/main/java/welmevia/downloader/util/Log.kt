/*
 * Writes timestamped lines tagged with the level and thread name to a file in the directory given
 * to init, and echoes them to stdout if asked. Each call holds the object's lock and flushes after
 * its line, so entries from different threads never interleave within a line.
 */
package welmevia.downloader.util

import welmevia.shared.date.extensions.toStringDateCompact
import welmevia.shared.date.extensions.toStringDateTimeMills
import org.apache.commons.lang3.exception.ExceptionUtils
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.util.Date

object Log {
    private val lineBreak = System.getProperty("line.separator") ?: "\n"
    private var prefix = ""
    private var stdOut = false
    var logDir: File? = null
        private set
    private var file: File? = null
    private var writer: BufferedWriter? = null

    fun init(logDir: File, filePrefix: String, echoToStdOut: Boolean) {
        synchronized(this) {
            // Only the first init takes effect; later calls keep the original settings and log a
            // warning.
            if (Log.logDir == null) {
                stdOut = echoToStdOut
                prefix = "$filePrefix-"
                Log.logDir = logDir
                logDir.mkdirs()
            } else warn("Logging already initialized")
        }
    }

    private fun log(level: String, message: String) {
        synchronized(this) {
            val now = Date()
            val threadName = Thread.currentThread().name
            val msg = "${now.toStringDateTimeMills()} $level [$threadName] $message$lineBreak"
            if (stdOut) print(msg)
            val dir = logDir
            if (dir != null) {
                val fileName = "$prefix${now.toStringDateCompact()}.log"
                // The file rolls over when the date string in its name changes. The old writer is
                // closed and the new file is opened in append mode, so a restart adds to the same
                // file. A prefix of dl gives dl-, then the date string, then .log.
                if (file == null || file!!.name != fileName) {
                    writer?.close()
                    Log.file = File(dir, fileName)
                    writer = BufferedWriter(FileWriter(Log.file!!, true))
                }
                writer?.apply {
                    append(msg)
                    flush()
                }
            } else println("WARN: Log not yet initialized")
        }
    }

    @JvmStatic
    fun info(message: String) = log("INFO", message)

    @JvmStatic
    fun warn(message: String) = log("WARN", message)

    @JvmStatic
    fun error(message: String) = log("ERROR", message)

    @JvmStatic
    fun warn(message: String, cause: Throwable) {
        // The message and the stack trace are two separate log calls, so another thread's line may
        // fall between them.
        warn(message)
        warn(ExceptionUtils.getStackTrace(cause))
    }

    @JvmStatic
    fun error(message: String, cause: Throwable) {
        error(message)
        error(ExceptionUtils.getStackTrace(cause))
    }
}
