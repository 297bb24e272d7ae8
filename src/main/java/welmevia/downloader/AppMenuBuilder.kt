/*
 * Builds the window's menu bar, wiring the File items to callbacks supplied by the caller and the
 * Help items to a system-info dialog, the log folder and two web pages. The Os instance picks the
 * label and shortcut of the settings item and supplies the OS line shown in the info dialog.
 */
package welmevia.downloader

import welmevia.downloader.os.Os
import welmevia.downloader.swing.build
import welmevia.downloader.swing.onAction
import welmevia.downloader.swing.onClick
import welmevia.downloader.swing.popInfo
import welmevia.downloader.util.Log
import welmevia.downloader.util.browseDirectory
import welmevia.downloader.util.openInBrowser
import java.awt.event.KeyEvent
import javax.swing.JFrame
import javax.swing.JMenu
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.JSeparator

class AppMenuBuilder(
    private val os: Os,
    private val onShowOptions: () -> Unit,
    private val onNewDownloader: () -> Unit
) {

    fun createMenu(frame: JFrame): JMenuBar {
        // Show Logs does nothing when Log.logDir is null, because the let block is skipped.
        return JMenuBar().build {
            +JMenu("File").build {
                +JMenuItem("Open URL").onAction(KeyEvent.VK_N) { onNewDownloader() }
                +JSeparator()
                // On macOS the settings item is labelled Preferences with the comma shortcut; on
                // other systems it is Options with O.
                if (os.isMac) {
                    +JMenuItem("Preferences").onAction(KeyEvent.VK_COMMA) { onShowOptions() }
                } else {
                    +JMenuItem("Options").onAction(KeyEvent.VK_O) { onShowOptions() }
                }
            }
            +JMenu("Help").build {
                +JMenuItem("System Info").onClick { showSystemInfo(frame) }
                +JMenuItem("Show Logs").onClick { Log.logDir?.let { it.browseDirectory() } }
                +JMenuItem("Support Website").onClick { AppInfo.supportUrl.openInBrowser() }
                +JMenuItem("Legal").onClick { AppInfo.legalUrl.openInBrowser() }
            }
        }
    }

    private fun showSystemInfo(frame: JFrame) {
        // The labels are padded with spaces so the values line up in three columns, one line each
        // for the app, Java and the OS.
        val info = buildString {
            append("App:  ${AppInfo.version} (${AppInfo.shortRevision}) ${AppInfo.buildDate}\n")
            append("Java: ${AppInfo.javaInfo}\n")
            append("OS:   ${os.osInfo}\n")
        }
        frame.popInfo("System Info", info)
    }
}
