/*
 * Displays one fixed message as a centered label inside a padded panel.
 */
package welmevia.downloader.dl

import welmevia.downloader.swing.emptyBorder
import java.awt.BorderLayout
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants

internal class StatusPanel(message: String) : JPanel(BorderLayout()) {
    init {
        border = emptyBorder(16)
        // The label takes the center region, so its centered text stays in the middle as the panel
        // resizes.
        add(JLabel(message, SwingConstants.CENTER), BorderLayout.CENTER)
    }
}
