/*
 * Gives implementers a unary-plus operator that adds a component to their panel.
 */
package welmevia.downloader.swing

import javax.swing.JComponent
import javax.swing.JPanel

interface JSwingContainer {
    val panel: JPanel
    operator fun JComponent.unaryPlus() {
        panel.add(this)
    }
}
