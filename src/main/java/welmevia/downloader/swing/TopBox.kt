/*
 * Pins a component to the top of a BorderLayout panel, so it keeps its preferred height instead of
 * stretching.
 */
package welmevia.downloader.swing

import java.awt.BorderLayout

import javax.swing.JComponent
import javax.swing.JPanel

class TopBox(body:JComponent) : JPanel(BorderLayout()) {

    init {
        this.add(body, BorderLayout.NORTH)
    }

}

fun JComponent.asTopBox(): TopBox {
    return TopBox(this)
}
