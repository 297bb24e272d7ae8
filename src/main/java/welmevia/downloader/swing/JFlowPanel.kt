/*
 * FlowLayout panel whose alignment comes from the left(), right() or center() factories, the only
 * ways to create one since the constructor is private.
 */
package welmevia.downloader.swing

import java.awt.FlowLayout
import javax.swing.JPanel

class JFlowPanel private constructor(
        align: Int

) : JPanel(FlowLayout(align)), JSwingContainer {

    override val panel: JFlowPanel get() = this

    companion object {
        fun left() = JFlowPanel(FlowLayout.LEFT)
        fun right() = JFlowPanel(FlowLayout.RIGHT)
        fun center() = JFlowPanel(FlowLayout.CENTER)
    }
}
