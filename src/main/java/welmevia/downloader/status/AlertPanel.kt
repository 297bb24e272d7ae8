/*
 * Lays out one alert as a vertical column: a centered HTML message and, when the alert has a link,
 * a 16-pixel gap followed by a centered link label.
 */
package welmevia.downloader.status

import welmevia.downloader.AppInfo
import welmevia.downloader.os.Os
import welmevia.downloader.swing.LinkLabel
import welmevia.downloader.swing.centerAlign
import welmevia.downloader.swing.emptyBorder
import welmevia.downloader.swing.gap
import welmevia.downloader.swing.htmlLabel

import java.awt.Dimension

import javax.swing.BoxLayout
import javax.swing.JLabel
import javax.swing.JPanel

class AlertPanel(alert: Alert, os: Os) : JPanel() {

    /**
     * Always reports the minimum size, so layouts give the panel only the room its contents
     * minimally need.
     */
    override fun getPreferredSize(): Dimension {
        return minimumSize
    }

    init {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        border = emptyBorder(16)

        val messageLabel = alert.message.htmlLabel(AppInfo.messageWidth).centerAlign()
        messageLabel.alignmentX = JLabel.CENTER_ALIGNMENT
        add(messageLabel)

        if (alert.hasLink) {
            add(gap(16))
            add(LinkLabel(alert.link, os).centerAlign().also { it.alignmentX = JLabel.CENTER_ALIGNMENT })
        }

        preferredSize = minimumSize
    }
}
