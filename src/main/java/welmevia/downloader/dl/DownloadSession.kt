/*
 * Turns an address the user supplies into a manifest URL and runs one download session from it.
 * dereferenceUrl normalizes the address. Unless the address already ends in json, it asks the
 * server for the manifest URL. DownloadSession builds the shared pause flag, context, tracker,
 * queue and workers when it is constructed. load waits for the app status and handles alerts, then
 * shows the URL form or the splash, or starts a session. startSession fetches the first manifest
 * on a background thread, asks about location and reuse on the first run, queues the items and
 * unpauses. runDone watches the queue and workers, then pauses and logs once everything is
 * finished.
 */
package welmevia.downloader.dl

import welmevia.downloader.AppContext
import welmevia.downloader.AppInfo
import welmevia.downloader.AppMenuBuilder
import welmevia.downloader.DownloaderException
import welmevia.downloader.status.Alert
import welmevia.downloader.status.AlertBannerPane
import welmevia.downloader.status.AlertPanel
import welmevia.downloader.status.Severity
import welmevia.downloader.status.SplashPanel
import welmevia.downloader.swing.FramePop
import welmevia.downloader.swing.JCardPanel
import welmevia.downloader.swing.OptionBuilder
import welmevia.downloader.swing.setBody
import welmevia.downloader.swing.setOptions
import welmevia.downloader.swing.asTopBox
import welmevia.downloader.swing.display
import welmevia.downloader.swing.showDialog
import welmevia.downloader.swing.swing
import welmevia.downloader.swing.swingThread
import welmevia.downloader.util.BlockingVar
import welmevia.downloader.util.Log
import welmevia.downloader.util.ObservableCalc
import welmevia.downloader.util.ObservableEvery
import welmevia.downloader.util.ReadOnceWriteChangesVar
import welmevia.downloader.util.TimeUtil
import welmevia.downloader.util.formatBytes
import welmevia.downloader.util.head
import welmevia.downloader.util.headOrAll
import welmevia.downloader.util.listBy
import welmevia.downloader.util.tail
import welmevia.downloader.util.warn
import welmevia.shared.kotlin.extensions.ObservableValue
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

fun dereferenceUrl(input: String) : URL {
    Log.info( "Dereferencing input URL: $input")

    // The "dfsdown:" scheme prefix is cut off, so "dfsdown:host/pub?key=k" continues as
    // "host/pub?key=k".
    val addressTrimmed = if(input.startsWith("dfsdown:")) input.tail("dfsdown:") else input
    // Trailing '#', '<' and '"' characters are removed, so a pasted "host/x#" becomes "host/x".
    var address = addressTrimmed.trim().trimEnd('#', '<', '"')

    if (address.head("://").isEmpty()) {
        address = "https://" + address
    }

    // Only the part before any query is checked, so ".../a.json?t=1" is used as it is, with no
    // request.
    if (address.headOrAll("?").endsWith("json")) {
        return URL(address)
    }

    val jsonUrlTyped = if (address.contains("/go/im/")) {
            val separator = if (address.contains("?")) "&" else "?"
            URL(address+separator+"jsonDownloadUrl=true")
        } else if (address.contains("key=")) {
            val start = address.indexOf("key=") + 4
            val _end = address.indexOf("&", address.indexOf("key="))
            // When no '&' follows the key, the key runs to the end of the address.
            val end = if (_end > 0) _end else address.length
            val key = address.substring(start, end)
            val route = address.substring(0, address.indexOf("/pub"))
            URL( "$route/go/im/${key}?jsonDownloadUrl=true")
        } else {
            URL(address)
        }

    Log.info("Requesting JSON URL from: $jsonUrlTyped")
    // The cast assumes an http or https URL. Each request gets 5-second connect and read timeouts.
    val inputConnection = jsonUrlTyped.openConnection() as HttpURLConnection
    inputConnection.requestMethod = "GET"
    inputConnection.readTimeout = 5000
    inputConnection.connectTimeout = 5000

    // The whole response body is taken as the manifest URL. use closes the stream once it has been
    // read.
    return inputConnection.inputStream.use { inputStream: InputStream ->
        val jsonUrlString = inputStream.bufferedReader().readText()
        URL(jsonUrlString)
    }
}


/**
 * One download window and its state. The workers, queue and tracker live as long as the session
 * and are reused when startSession runs again.
 */
class DownloadSession(
        val id: Int,
        private val context: AppContext,
        inputUrl: String?,
        private val urlForm: Boolean = false,
        menuBuilder: AppMenuBuilder,
        val closeCallback : (DownloadSession) -> Unit)
    : SessionControl {

    object Card {
        val LOADING = "Loading"
        val ALERT = "Alert"
        val SPLASH = "Splash"
        val URLFORM = "URLForm"
        val PROGRESS = "Progress"
    }


    /**
     * Starts as "" when no URL was given, which checkStatus treats as blank.
     */
    private var jsonUrl = ObservableValue(inputUrl ?: "")
    /**
     * Starts paused. The same flag is shared with the tracker and the queue, and queue.take waits
     * until it is false.
     */
    private val paused = BlockingVar(true)

    /**
     * The project name stays empty until the first manifest supplies it. Setups are laid out as
     * folders by default.
     */
    private val dlContext = DownloadContext(
        context.dataDir,
        ReadOnceWriteChangesVar(context.config.downloadLocation),
        ObservableValue(""),
        ObservableValue(true)
    )
    private val tracker = DownloadTracker(paused)
    private val queue = DownloadQueue(dlContext, tracker, paused)

    /**
     * Sums the live rate of every worker at the moment of reading.
     */
    override val currentBytesPerSecond : Float
        get() = workers.fold(0F){ acc, worker -> acc + worker.bytesPerSecond}

    override val totalBytesPerSecond : Float
        get() = tracker.totalBytesPerSecond

    /**
     * One worker per configured download thread. Each is created and started as the session is
     * built, while paused is still true.
     */
    private val workers = listBy(context.config.downloadThreads.value) {
        DownloadWorker("worker-$id-$it", queue, tracker).start()
    }

    private val loaded = ObservableValue(false)

    // Done once loaded, the queue is drained at its last URL and no worker is busy
    private val runDone = ObservableCalc(loaded, queue.isEmpty, queue.isLastUrl, *(workers.map { it.working }.toTypedArray())) {
        // loaded is checked first, because the queue starts empty and isLastUrl starts true.
        // Without it the session would count as done before any manifest was parsed.
        if (loaded.value && queue.isEmpty.value && queue.isLastUrl.value) {
            workers.fold(true) { done, it -> done && !it.working.value }
        } else {
            false
        }
    }.apply {
        // Fires on every change. Only a change to true pauses the session, logs the size, speed
        // and duration, and calls tracker.finish.
        onChange { _, done: Boolean ->
            if (done) {
                paused.value = true
                val time = TimeUtil.formatDuration(tracker.timer.time)
                val speed = "${totalBytesPerSecond.formatBytes()}/s"
                val size = tracker.downloadedBytes.formatBytes()

                Log.info("Done. Downloaded $size @ $speed in $time")
                tracker.finish()
            }
        }
    }

    private val everyTimer = ObservableEvery(context.timer, 10)

    private val splash = ObservableValue(AppInfo.defaultSplash)


    /**
     * Holds the loading, splash and URL-form cards from the start. The alert and progress cards
     * are added later, when they are needed.
     */
    private val mainPanel = JCardPanel().apply {
        set(Card.LOADING, StatusPanel("Retrieving download information from DF Studio..."))
        set(Card.SPLASH, SplashPanel(splash, context.os, everyTimer))
        set(Card.URLFORM, UrlPanel(inputUrl) { startSession(it) }.asTopBox())
    }

    private val alertBanner = AlertBannerPane(context.os)

    private val frame = SessionFrame(context, dlContext, menuBuilder, mainPanel, alertBanner) {
        close()
    }

    /**
     * Gates the project-name update and the location and reuse dialogs. It only becomes false once
     * a start has run to its end.
     */
    private var firstRun = true


    fun showUrlForm() = mainPanel.showCard(Card.URLFORM)
    fun isShowingSplash(): Boolean = mainPanel.currentId == Card.SPLASH

    private fun showLoading() = mainPanel.showCard(Card.LOADING)
    /**
     * Puts a single-option card in place of the current view. On a halt, Exit closes the session.
     * Otherwise OK goes on to next.
     */
    private fun showAlert(alert: Alert, halt: Boolean, next: () -> Unit) {
        val dialog = OptionBuilder().withBody(AlertPanel(alert, context.os))
                .withOption(if (halt) "Exit" else "OK")
                .withCallback { option ->
                    if (halt) {
                        close()
                    } else {
                        // Recorded so that a later checkStatus skips an alert that is only a
                        // warning.
                        context.status.userConfirmed = true
                        next()
                    }
                }.build()

        mainPanel.set(Card.ALERT, dialog)
        mainPanel.showCard(Card.ALERT)
    }

    private fun checkStatus() {
        // Blocks the session-loader thread until the status has loaded.
        context.status.waitUntilLoaded()
        splash.value = context.status.splash ?: AppInfo.defaultSplash

        val next: () -> Unit = {
            alertBanner.setAlert(context.status.alert)
            mainPanel.showCard(Card.SPLASH)
            if (urlForm && jsonUrl.value.isBlank()) {
                showUrlForm()
            } else if (jsonUrl.value.isBlank()) {
                mainPanel.showCard(Card.SPLASH)
            } else {
                startSession(jsonUrl.value)
            }
        }
        val alert = context.status.alert
        if (alert == null) {
            next()
        } else {
            val halt = alert.has(Severity.HALT)
            val warn = alert.has(Severity.WARN)
            // Example: a WARN alert with no HALT, which the user has already confirmed, skips the
            // dialog and runs next directly.
            val show = halt || (warn && !context.status.userConfirmed)
            if (show) {
                showAlert(alert, halt, next)
            } else {
                next()
            }
        }


    }

    private fun showProgress() {
        // The progress panel is built once, on the first start. Later starts show the same panel
        // again.
        swing {
            if (!mainPanel.hasCard(Card.PROGRESS)) {
                mainPanel.set(Card.PROGRESS,
                        ProgressPanel(context, dlContext, FramePop(frame), tracker, runDone, paused, everyTimer, workers, this)
                )
            }
            mainPanel.showCard(Card.PROGRESS)
        }
    }

    private fun askLocation(): Boolean {
        // showDialog returns the chosen option. Anything other than OK, including dismissing the
        // dialog, closes the session.
        val response = mainPanel.showDialog {
            setBody(LocationPanel(context, dlContext, frame).asTopBox())
            setOptions(arrayOf("OK", "Cancel"))
        }
        if ("OK" != response) {
            close()
            return false
        }
        return true
    }

    private fun askReuse(): Boolean {
        val response = mainPanel.showDialog {
            setBody(ReusePanel(context, dlContext).asTopBox())
            setOptions(arrayOf( "Continue", "Cancel"))
        }
        // Anything other than Continue closes the session, and the thread returns without
        // queueing.
        if ("Continue" != response) {
            close()
            return false
        }
        return true
    }

    private fun startSession(inputUrl: URL) {
        startSession(inputUrl.toExternalForm())
    }

    private fun startSession(inputUrl: String) {
        // Kept for Retry, which starts again through checkStatus.
        jsonUrl.value = inputUrl
        // The loading card stays up while the manifest is fetched off the calling thread.
        mainPanel.showCard(Card.LOADING)
        // Created unstarted so that the exception handler is in place before any step can fail.
        val thread = thread(start = false, name="start-session") {
            val dUrl = try {
                dereferenceUrl(inputUrl)
            } catch (e: Exception) {
                throw DownloaderException("Error dereferencing url", e)
            }

            // Retried up to three times, with waits of 1s and then 4s, before the exception is
            // wrapped here.
            val jsonFile = try {
                queue.downloadInitialUrl(dUrl)
            } catch (e: Exception) {
                throw DownloaderException("Error Downloading JSON", e)
            }

            try {
                val projectName = jsonFile.validateAndExtractName().trim()
                // A later run (Retry) keeps the folder of the first run, which the location dialog
                // may have renamed.
                if (firstRun) {
                    dlContext.projectName.value = projectName
                }
                // The total file count comes from the first manifest only.
                tracker.setFileCountFromManifest(jsonFile.extractTotalFileCount())
                // Falls back to the OS download directory when the configured base no longer
                // exists.
                if (!dlContext.downloadBase.value.exists()) {
                    dlContext.downloadBase.value = context.os.downloadDir
                }

                if (firstRun) {
                    if (!askLocation()) {
                        return@thread
                    }
                }

                // An already existing project folder needs the user's consent to be reused
                val projectFolder = dlContext.projectFolder
                // An existing folder, or one that cannot be created, asks for reuse on the first
                // run. Later runs continue without asking.
                if (projectFolder.exists() || !projectFolder.mkdirs()) {
                    if (firstRun) {
                        if (!askReuse()) {
                            return@thread
                        }
                        dlContext.projectFolder.mkdirs()
                    }
                }

                // Shown before parsing so that progress is visible while the items are queued.
                showProgress()

                // Queues only the items the tracker does not already hold as completed. It records
                // the next manifest URL, which may start a batch thread.
                queue.parseJson(jsonFile)
                paused.value = false
                // Set after the items are queued and unpaused, so runDone first sees a queue that
                // holds items. A manifest with no pending items and no next URL finishes right
                // away.
                loaded.value = true
            } catch (e: Exception) {
                throw DownloaderException("Error Parsing JSON", e)
            }
            // Skipped by the early returns, so a cancelled first run leaves firstRun set.
            firstRun = false
        }

        thread.setUncaughtExceptionHandler(object: Thread.UncaughtExceptionHandler{
            // Reports failures from any step, then returns to the splash once the dialog is
            // dismissed.
            override fun uncaughtException(t: Thread, e: Throwable) {
                this@DownloadSession.warn(e, { "Failed to start sesion"})
                mainPanel.showDialog {
                    setBody(StatusPanel("Unable to start the download."))
                    setOptions(arrayOf("OK"))
                }
                mainPanel.showCard(Card.SPLASH)
            }

        })

        thread.start()


    }

    override fun load() {
        // Runs on its own thread because checkStatus blocks until the status has loaded.
        thread(name="session-loader") { loadNow() }
    }

    private fun loadNow() {
        // Reset before the status check, so runDone cannot report done until a new start sets
        // loaded again.
        loaded.value = false
        swingThread {
            showLoading()
            frame.display()
        }
        // The counters are cleared before checkStatus, which may start a new session.
        tracker.resetCounters()

        checkStatus()
    }

    override fun close() {
        // The callback runs first. After it, the frame is disposed and every worker is shut down.
        closeCallback(this)
        frame.dispose()
        workers.forEach(DownloadWorker::shutdown)
     }

}
