/*
 * Renders a splash message with its link below, centered vertically inside a padded box, and
 * rebuilds that content whenever the observed splash value changes. The constructor subscribes to
 * splash changes, sets up the border and layout, and renders the current value once. A timer
 * binding can also dismiss the top-level frame.
 */
package welmevia.downloader.status

import welmevia.downloader.AppInfo
import welmevia.downloader.os.Os
import welmevia.downloader.swing.JBoxPanel
import welmevia.downloader.swing.LinkLabel
import welmevia.downloader.swing.bindChange
import welmevia.downloader.swing.emptyBorder
import welmevia.downloader.swing.gap
import welmevia.downloader.swing.htmlLabel
import welmevia.downloader.swing.setPadding
import welmevia.downloader.swing.vGlue
import welmevia.downloader.swing.wrapHtml
import welmevia.downloader.util.warn
import welmevia.shared.kotlin.extensions.Observable
import welmevia.shared.kotlin.extensions.ObservableVal
import java.awt.BorderLayout
import java.awt.Frame
import java.awt.event.WindowEvent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities

class SplashPanel(
    splash: ObservableVal<Splash>,
    os: Os,
    everyTimer: Observable<Long>
) : JPanel(BorderLayout()) {
    private val container = JBoxPanel.axisY().setPadding(0, 16, 0, 0)
    /**
     * Built from the splash value at construction; later updates only replace its text, so the
     * same label instance stays in the layout.
     */
    private val message: JLabel = splash.value.message.htmlLabel(AppInfo.messageWidth).apply { alignmentX = CENTER_ALIGNMENT }
    /**
     * Starts with no link; each update sets the link from the current splash.
     */
    private var linkLabel: LinkLabel = LinkLabel(null, os).apply { alignmentX = CENTER_ALIGNMENT }

    init {
        splash.onChange { c, v -> updateMessage(v) }
        border = emptyBorder(16)
        layout = BorderLayout()
        add(container, BorderLayout.CENTER)
        // Renders the current value here at construction rather than relying on the change
        // listener registered above.
        updateMessage(splash.value)

        // Close the enclosing window whenever the timer fires while this panel is visible
        bindChange(
            arrayOf(everyTimer)
        ) {
            if (isVisible) {
                // Close it like the user would, so its session closes too
                SwingUtilities.getRoot(this@SplashPanel).also {
                    // Only a Frame root gets the event; any other root, such as a dialog, stays
                    // open.
                    if (it is Frame) {
                        it.dispatchEvent(WindowEvent(it, WindowEvent.WINDOW_CLOSING))
                    }
                }
            }
        }
    }

    private fun updateMessage(splash: Splash) {
        message.text = splash.message.wrapHtml(AppInfo.messageWidth)
        // A link that cannot be set is only logged, and the panel still rebuilds with whatever
        // link the label already holds.
        try {
            linkLabel.setLink(splash.link)
        } catch (e: Exception) {
            warn(e) { "Error creating link from: ${splash.link}" }
        }
        container.apply {
            // Clearing first keeps repeated updates from stacking duplicate children; the glue on
            // both ends keeps the message-gap-link group vertically centered.
            removeAll()
            add(vGlue())
            add(message)
            add(gap(16))
            add(linkLabel)
            add(vGlue())
        }
    }
}
