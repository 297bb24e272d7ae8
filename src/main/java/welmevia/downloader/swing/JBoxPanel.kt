/*
 * A JPanel that lines up its children with a BoxLayout on the given axis; axisY or axisX builds
 * it, and it returns itself as its JSwingContainer panel.
 */
package welmevia.downloader.swing

import javax.swing.BoxLayout
import javax.swing.JPanel

class JBoxPanel(axis: Int) : JPanel(), JSwingContainer {
	override val panel: JBoxPanel
		get() {
			return this
		}

	init {
		layout = BoxLayout(this, axis)
	}

	companion object {
		fun axisY(): JBoxPanel {
			return JBoxPanel(BoxLayout.Y_AXIS)
		}

		fun axisX(): JBoxPanel {
			return JBoxPanel(BoxLayout.X_AXIS)
		}
	}
}
