/*
 * Creates panels laid out by WrapLayout with left, right or center alignment, and only through the
 * factory methods because the constructor is private. Each panel is its own target for the
 * unary-plus operator.
 */
package welmevia.downloader.swing

import java.awt.FlowLayout
import javax.swing.JPanel

class JWrapPanel private constructor(align: Int) : JPanel(WrapLayout(align)), JSwingContainer {

    companion object {

        fun left(): JWrapPanel {
            return JWrapPanel(FlowLayout.LEFT)
        }

        fun right(): JWrapPanel {
            return JWrapPanel(FlowLayout.RIGHT)
        }

        fun center(): JWrapPanel {
            return JWrapPanel(FlowLayout.CENTER)
        }

    }

    override val panel: JWrapPanel
        get() = this

}
