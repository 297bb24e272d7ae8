package welmevia.downloader.dl

import welmevia.downloader.swing.JBoxPanel
import welmevia.downloader.swing.JGridBagPanel
import welmevia.downloader.swing.addPadding
import welmevia.downloader.swing.bind
import welmevia.downloader.swing.bindChange
import welmevia.downloader.swing.hGap
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JProgressBar
import javax.swing.border.MatteBorder
import javax.swing.border.TitledBorder

/**
 * Panel showing progress bars for all download workers.
 *
 * @param  workers  Workers to monitor and show progress for.
 */
internal class WorkerPanel(workers: List<DownloadWorker>) : JGridBagPanel() {
    init {
        // Set border.
        border = TitledBorder(" Downloads ")

        // Set padding.
        addPadding(0, 8, 8, 8)

        // Show progress bar for each worker.
        for (worker in workers) {
            // File name label.
            val label = JLabel("...").bindChange(arrayOf(worker.item, worker.working)) {
                // Idle workers show a single space instead of an empty string, so the label keeps
                // its text height.
                text = if (!worker.working.value) " " else worker.item.value.file.name
                toolTipText = text
                // The extra 8 pixels of minimum height keep the row from collapsing.
                setMinimumSize(Dimension(0, getPreferredSize().height + 8))
            }

            // Progress bar.
            val bar = JProgressBar().apply {
                isIndeterminate = false
                preferredSize = Dimension(150, preferredSize.height)
                // Equal preferred, minimum and maximum sizes pin the bar at 150 pixels wide.
                maximumSize = preferredSize
                minimumSize = preferredSize
                alignmentY = Component.CENTER_ALIGNMENT
            }.bind(worker.bytesCopied, worker.bytesTotal)

            // Horizontal line between label and progress bar.
            val line = JPanel().apply {
                // A 1-pixel border on every side, with a maximum height of 2, draws a thin
                // horizontal rule.
                border = MatteBorder(1, 1, 1, 1, Color.decode("#dddddd"))
                alignmentY = Component.CENTER_ALIGNMENT
                maximumSize = Dimension(Int.MAX_VALUE, 2)
            }

            // Add label and horizontal line.
            val labelLine = JBoxPanel.axisX().apply {
                add(label)
                add(hGap(8))
                add(line)
                // A zero minimum width lets long file names shrink rather than widening the panel.
                minimumSize = Dimension(0, preferredSize.height)
            }

            // Add row.
            insets(4, 0, 4, 0)
            fillWidth()
            add(labelLine)
            fillFixed()
            add(hGap(8))
            add(bar)
            // Each worker gets its own row.
            nextLine()
        }
    }
}
