/*
 * Shows a URL as clickable HTML text with a hand cursor. A click opens whatever url holds at that
 * moment through openInBrowser. setLink accepts either a URL or a string that it parses.
 */
package welmevia.downloader.swing

import welmevia.downloader.os.Os
import welmevia.downloader.util.openInBrowser
import java.awt.Cursor
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.net.URL
import javax.swing.JLabel

class LinkLabel(link: URL? = null, private val os: Os) : JLabel() {

    var url: URL? = link
        private set

    init {
        setLink(link)
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                url?.let { it.openInBrowser() }
            }
        })
    }

    fun setLink(link: URL?) {
        swing {
            this.url = link
            text = when (link) {
                null -> ""
                else -> "<html>${link.toHref()}</html>"
            }
            // Caps the maximum size at the current minimum size so layouts cannot stretch the
            // label beyond it.
            maximumSize = minimumSize
        }
    }

    fun setLink(link: String?, quiet: Boolean = false) {
        // Null or blank input clears the link. A string that URL cannot parse rethrows, unless
        // quiet is true, in which case the link is cleared instead.
        if (link.isNullOrBlank()) setLink(null as URL?) else {
            try {
                setLink(URL(link))
            } catch (e: Exception) {
                if (quiet) setLink(null as URL?) else throw e
            }
        }

    }

}
