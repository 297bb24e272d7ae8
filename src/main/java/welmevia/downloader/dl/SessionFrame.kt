/*
 * Builds the window for a download session. Its title is the app name plus a run-mode suffix
 * whenever the mode isn't PROD_PROD, and it is prefixed with the quoted project name each time
 * that name changes. The layout puts a tiled header image in the north region, the supplied main
 * panel in the centre and the banner in the south. Closing the window calls closeCallback.
 */
package welmevia.downloader.dl

import welmevia.downloader.AppContext
import welmevia.downloader.AppInfo
import welmevia.downloader.AppMenuBuilder
import welmevia.downloader.RunMode
import welmevia.downloader.swing.BackgroundPanel
import welmevia.downloader.swing.JBorderPanel
import welmevia.downloader.swing.bindValue
import welmevia.downloader.swing.onClose
import welmevia.downloader.swing.setCenter
import welmevia.downloader.swing.setMenu
import welmevia.downloader.swing.setNorth
import welmevia.downloader.swing.setRoot
import welmevia.downloader.swing.setSouth
import java.awt.Frame
import javax.imageio.ImageIO
import javax.swing.ImageIcon
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.JLabel

class SessionFrame(
	private val context: AppContext, dlContext: DownloadContext,
	menuBuilder: AppMenuBuilder,
	mainPanel: JComponent, banner: JComponent, private val closeCallback: () -> Unit
) : JFrame() {

	override fun pack() {
		super.pack()
		// Fixing the minimum size at the packed size keeps the window from shrinking below its
		// laid-out content; the maximize handler calls pack to return to this size.
		minimumSize = preferredSize
	}

	init {
		// In a mode whose displayName is "Test", the title becomes the app name followed by "
		// (Test Mode)".
		val mode = if (context.runMode != RunMode.PROD_PROD) " (${context.runMode.displayName} Mode)" else ""
		val staticText = "${AppInfo.appName}$mode"
		title = staticText
		this.bindValue(dlContext.projectName) { old, value -> title = "\"${value}\" $staticText" }
		this.onClose {
			closeCallback()
		}
		addWindowStateListener {
			// Maximizing is undone, and the frame goes back to its packed size.
			if (it != null && it.newState == Frame.MAXIMIZED_BOTH) {
				extendedState = Frame.NORMAL
				pack()
			}
		}
		this.setMenu(menuBuilder.createMenu(this))
		this.setRoot(JBorderPanel().also { rootRegion ->
			rootRegion.setNorth(BackgroundPanel(ImageIO.read(context.resource("/img/header-bg.png")), BackgroundPanel.Style.TILED).also {
				it.add(JLabel(ImageIcon(context.resource("/img/header.png")), JLabel.LEFT))
			})
			rootRegion.setCenter(mainPanel)
			rootRegion.setSouth(banner)
		})

		iconImage = ImageIO.read(context.resource("/img/app-icon.png"))
	}
}
