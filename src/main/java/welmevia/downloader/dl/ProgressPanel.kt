/*
 * Lays the card out as rows: each row is a chain of constraint calls, a unary-plus add, then
 * nextLine(). Labels and buttons recompute their text and enabled state in blocks given to
 * bindChange along with the observables they read. The buttons act on the session only by flipping
 * paused or by calling load() and close() on control.
 */
package welmevia.downloader.dl

import welmevia.downloader.AppContext
import welmevia.downloader.AppStyle
import welmevia.downloader.swing.JFlowPanel
import welmevia.downloader.swing.JGridBagPanel
import welmevia.downloader.swing.Pop
import welmevia.downloader.swing.Progress
import welmevia.downloader.swing.bind
import welmevia.downloader.swing.bindChange
import welmevia.downloader.swing.onClick
import welmevia.downloader.swing.setPadding
import welmevia.downloader.util.BlockingVar
import welmevia.downloader.util.TimeUtil
import welmevia.downloader.util.browseDirectory
import welmevia.downloader.util.formatBytes
import welmevia.downloader.util.toStringClassMessage
import welmevia.shared.kotlin.extensions.Observable
import welmevia.shared.kotlin.extensions.ObservableVal
import java.awt.Dimension
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JProgressBar

/**
 * Card shown while a session downloads: the target folder, the overall progress, speed and time
 * left, one row per worker, and the buttons to pause, show failures, retry and close. Once runDone
 * is true it shows the done state.
 */
internal class ProgressPanel(
    context: AppContext,
    dlContext: DownloadContext,
    pop: Pop,
    tracker: DownloadTracker,
    runDone: ObservableVal<Boolean>,
    paused: BlockingVar<Boolean>,
    everyTimer: Observable<Long>,
    workers: List<DownloadWorker>,
    control: SessionControl
) : JGridBagPanel() {

    init {
        setPadding(10, 20, 10, 20)

        // Target folder, with a button that opens it.
        anchorLineStart().fillWidth().insets(bottom = 8)
        +JLabel().apply { font = AppStyle.bigLabelFont }.bindChange(arrayOf(dlContext.projectName, dlContext.downloadBase)) {
            // projectFolder is read again inside the block, and the block is tied to projectName
            // and downloadBase, so a change to either one updates the path shown.
            text = "Downloading to: ${dlContext.projectFolder.absolutePath}"
            // The tooltip holds the same text, so a path cut off by the column width can still be
            // read in full.
            toolTipText = text
        }
        anchorLineEnd().fillFixed().insets(bottom = 8)
        +JButton("Show ${context.os.directoryLabel}").onClick { dlContext.projectFolder.browseDirectory() }
        nextLine()

        // Overall progress: completed files of the total.
        columnSpan(2).fillWidth()
        +JProgressBar().apply { preferredSize = Dimension(400, preferredSize.height) }
            .bind(Progress(tracker.completedCount, tracker.totalItemCount))
        nextLine()

        // Counts, then the state: downloading, paused, expired or done.
        anchorLineStart().columnSpan(2).fillWidth().insets(top = 4)
        +JLabel(" ").bindChange(arrayOf(tracker.completedCount, tracker.totalItemCount, tracker.failedCount, tracker.sessionFatal, runDone, paused)) {
            // With 7 of 10 files done and 2 failed, this gives "7 of 10 files (2 failed)". With no
            // failures, the part in parentheses is left out.
            val counts = "${tracker.completedCount.value} of ${tracker.totalItemCount.value} files" +
                    if (tracker.failedCount.value > 0) " (${tracker.failedCount.value} failed)" else ""
            // The order of the branches matters. The fatal-and-done case must come before plain
            // done. A fatal stop also outranks paused, so a paused session whose URL expired reads
            // "Stopping".
            text = when {
                runDone.value && tracker.sessionFatal.value -> "Stopped: $counts. ${URLExpired().message}"
                runDone.value -> "Done: $counts"
                tracker.sessionFatal.value -> "Stopping: ${URLExpired().message}"
                paused.value -> "Paused: $counts"
                else -> "Downloading: $counts"
            }
        }
        nextLine()

        // Speed and time left, refreshed on every timer tick.
        anchorLineStart().columnSpan(2).fillWidth().insets(bottom = 8)
        +JLabel(" ").bindChange(arrayOf(everyTimer, runDone)) {
            // After the run, the line shows totals: bytes downloaded, the tracker timer's elapsed
            // time and the session's total rate. While the run goes on, it shows the current rate.
            text = if (runDone.value) {
                "${tracker.downloadedBytes.formatBytes()} in ${TimeUtil.formatDuration(tracker.timer.time)}" +
                        " @ ${control.totalBytesPerSecond.formatBytes()}/s"
            } else {
                // A negative timeRemaining drops the "about ... left" part, which leaves only the
                // rate.
                val remaining = tracker.timeRemaining
                "${control.currentBytesPerSecond.formatBytes()}/s" +
                        if (remaining >= 0) ", about ${TimeUtil.formatDuration(remaining)} left" else ""
            }
        }
        nextLine()

        columnSpan(2).fillWidth()
        +WorkerPanel(workers)
        nextLine()

        columnSpan(2).fillWidth()
        +JFlowPanel.right().apply {
            +JButton("Pause").bindChange(arrayOf(paused, runDone)) {
                // The same button toggles paused both ways, and its label names the action a click
                // would take.
                text = if (paused.value) "Resume" else "Pause"
                isEnabled = !runDone.value
            }.onClick { paused.value = !paused.value }

            +JButton("Show Failed").bindChange(arrayOf(tracker.failedCount)) {
                isEnabled = tracker.failedCount.value > 0
            }.onClick {
                // Each failed file gets one line: its absolute path, then the class and message of
                // its last exception. Nothing follows the colon when no exception was kept.
                val failed = tracker.toFailedList().joinToString("\n") {
                    "${it.file.absolutePath}: ${it.lastEx?.toStringClassMessage() ?: ""}"
                }
                pop.popInfo("Failed Downloads", failed)
            }

            // A new run queues the failed files again with more tries and skips the finished ones.
            +JButton("Retry").bindChange(arrayOf(tracker.failedCount, runDone)) {
                // The button is enabled only once the run is done and at least one file failed.
                isEnabled = runDone.value && tracker.failedCount.value > 0
            }.onClick { control.load() }

            +JButton("Close").onClick { control.close() }
        }
    }
}
