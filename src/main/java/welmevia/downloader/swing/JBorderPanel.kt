/*
 * A panel with a BorderLayout, filled by assigning to its region properties instead of calling add
 * with a constraint.
 */
package welmevia.downloader.swing

import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

open class JBorderPanel : JPanel(BorderLayout()) {
    /**
     * The lambda passed to OnSetProperty adds the assigned component to this BorderLayout region.
     */
    var center: JComponent by OnSetProperty {add(it, BorderLayout.CENTER)}
    var north: JComponent by OnSetProperty {add(it, BorderLayout.NORTH)}
    var south: JComponent by OnSetProperty {add(it, BorderLayout.SOUTH)}
    var west: JComponent by OnSetProperty {add(it, BorderLayout.WEST)}
    var east: JComponent by OnSetProperty {add(it, BorderLayout.EAST)}
}
