/*
 * Groups the shared services a downloader run uses: data directory, run mode, config, status,
 * platform helper, worker pool and timer.
 */
package welmevia.downloader

import welmevia.downloader.config.Config
import welmevia.downloader.os.Os
import welmevia.downloader.status.Status

import java.io.File
import java.net.URL
import java.util.Timer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class AppContext(
    val dataDir: File,
    val runMode: RunMode,
    val config: Config,
    val status: Status,
    val os: Os,
    val exec: ExecutorService = Executors.newFixedThreadPool(3),
) {
    /**
     * Daemon thread, so the timer does not hold the JVM open.
     */
    val timer = Timer("download-app-timer", true)
    fun resource(path: String): URL? = javaClass.getResource(path)
}
