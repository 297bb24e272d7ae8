/*
 * Panel laid out as a fixed GridLayout that exposes itself as a JSwingContainer.
 */
package welmevia.downloader.swing

import java.awt.GridLayout
import javax.swing.JPanel

class JGridPanel(rows: Int, cols: Int) : JPanel(GridLayout(rows, cols)), JSwingContainer {
    override val panel: JGridPanel
        get() = this;
}
