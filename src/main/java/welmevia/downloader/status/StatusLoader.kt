/*
 * Fetches status JSON over HTTP, parses it, and keeps one alert that passes the criteria. Callers
 * run load() and block in waitUntilLoaded(), which returns once load finishes, even on failure; in
 * that case splash and alert stay null. The userConfirmed flag is stored as the MD5 hex of the
 * chosen alert's message in a file under the data directory, so a confirmation only matches the
 * same message text.
 */
package welmevia.downloader.status

import welmevia.downloader.AppInfo
import welmevia.downloader.util.BlockingVar
import welmevia.downloader.util.Log
import org.apache.commons.codec.digest.DigestUtils
import java.io.File
import java.net.URL

class StatusLoader(
    private val url: String,
    private val criteria: Criteria,
    dataDir: File
) : Status {
    private var status: StatusData? = null
    override var alert: Alert? = null; private set
    private val confirmFile = File(dataDir, "alert-state")
    private val isLoaded = BlockingVar(false)

    override fun waitUntilLoaded() {
        isLoaded.waitFor(true)
    }

    override val splash: Splash?
        get() = status?.splash

    override var userConfirmed: Boolean
        get() = checkConfirmed(alert)
        set(value) {
            setConfirmed(value, alert)
        }

    fun load() {
        try {
            val status = fetch()
            this.status = status

            // Find alert
            val alert = status.alerts.filter(criteria)
                .run {
                    // Prefers HALT, then WARN, then the first remaining alert: filtered [INFO a,
                    // WARN b, HALT c] gives c, [INFO a, WARN b] gives b, and an empty result gives
                    // null.
                    firstOrNull { a -> a.has(Severity.HALT) }
                        ?: firstOrNull { a -> a.has(Severity.WARN) }
                        ?: firstOrNull()
                }

            this.alert = alert
            log(status.alerts, alert)
        } catch (e: Exception) {
            Log.warn("Error loading status", e)
        } finally {
            // Set in finally so callers waiting for the load are released even when fetching or
            // parsing throws.
            isLoaded.value = true
        }
    }

    private fun fetch(): StatusData {
        Log.info("Fetching status... $url")
        val connection = URL(url).openConnection()
        connection.apply {
            useCaches = false
            // Both timeouts are in milliseconds: 2 s to connect, 4 s to read.
            connectTimeout = 2000
            readTimeout = 4000
            setRequestProperty("User-Agent", AppInfo.userAgent)
        }

        return connection.getInputStream().use {
            StatusParser.fromJson(it.bufferedReader())
        }
    }

    private fun log(loaded: Alerts, chosen: Alert?) {
        val count = loaded.count
        Log.info("Loaded $count ${if (count == 1) "alert" else "alerts"}, showing ${if (chosen == null) 0 else 1}")
    }

    private fun checkConfirmed(alert: Alert?): Boolean {
        // No alert, a blank message or no stored file all count as unconfirmed.
        if (alert == null || alert.message.isBlank() || !confirmFile.exists()) {
            return false
        }

        // Only the first line is compared; an empty file yields false.
        return confirmFile.readLines().firstOrNull()?.let {
            DigestUtils.md5Hex(alert.message) == it
        } ?: false
    }

    private fun setConfirmed(confirmed: Boolean, alert: Alert?) {
        try {
            when {
                confirmed && alert != null && !alert.message.isBlank() -> {
                    val md5 = DigestUtils.md5Hex(alert.message)
                    confirmFile.writeText(md5)
                }
                // Any other case (false, no alert or blank message) deletes the file, clearing the
                // confirmation; I/O errors are logged, not thrown.
                confirmFile.exists() -> {
                    confirmFile.delete()
                }
            }
        } catch (e: Exception) {
            Log.warn("Error setting message confirmation", e)
        }
    }
}
