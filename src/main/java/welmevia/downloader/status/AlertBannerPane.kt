/*
 * Shows one alert as a single colored strip below a light gray top line. setAlert always clears
 * the panel first, then adds a label from createLabel only for a non-null alert, so passing null
 * hides the banner.
 */
package welmevia.downloader.status

import welmevia.downloader.AppInfo
import welmevia.downloader.AppStyle
import welmevia.downloader.os.Os
import welmevia.downloader.swing.emptyBorder
import welmevia.downloader.swing.swing
import welmevia.downloader.swing.wrapHtml
import welmevia.downloader.util.openInBrowser

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Cursor
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants
import javax.swing.border.MatteBorder

class AlertBannerPane(private val os: Os) : JPanel(BorderLayout()) {

    companion object {

        private fun createLabel(alert: Alert, os: Os): JLabel {
            return JLabel().apply {
                // Both break tags become spaces, so the banner text flows as one paragraph before
                // wrapHtml applies the message width.
                text = (
                    alert.message
                        .replace("<br/>", " ", ignoreCase = true)
                        .replace("<br>", " ", ignoreCase = true)
                    ).wrapHtml(AppInfo.messageWidth)
                foreground = AppStyle.alertBannerFg
                background = AppStyle.alertBannerBg
                // Without opacity a JLabel paints no background, so the banner color would not
                // show.
                isOpaque = true
                border = emptyBorder(4, 8)
                horizontalAlignment = SwingConstants.CENTER

                // Only a non-blank link gets the hand cursor, the URL tooltip and a click that
                // opens the link in the browser.
                if (alert.hasLink) {
                    cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                    toolTipText = alert.link.toExternalForm()
                    addMouseListener(object : MouseAdapter() {
                        override fun mouseClicked(e: MouseEvent) {
                            alert.link.openInBrowser()
                        }
                    })
                }
            }
        }
    }

    init {
        border = MatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY)
    }

    fun setAlert(alert: Alert?) {
        swing {
            removeAll()
            if (alert != null) {
                add(createLabel(alert, os), BorderLayout.CENTER)
            }
        }
    }


}
