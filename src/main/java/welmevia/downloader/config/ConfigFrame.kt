/*
 * Shows a settings window for concurrent downloads and the proxy host:port, and edits working
 * copies rather than the config itself. show reseeds those copies from config and displays the
 * frame. The slider and text field write into the copies, and the label follows the thread count.
 * Closing the window and pressing Save both call hide, which copies the values into config, saves,
 * and hides the frame even when saving fails.
 */
package welmevia.downloader.config

import welmevia.downloader.os.Os
import welmevia.downloader.swing.JBorderPanel
import welmevia.downloader.swing.JFlowPanel
import welmevia.downloader.swing.JGridBagPanel
import welmevia.downloader.swing.bindChange
import welmevia.downloader.swing.display
import welmevia.downloader.swing.jFrame
import welmevia.downloader.swing.onChange
import welmevia.downloader.swing.onClick
import welmevia.downloader.swing.onClose
import welmevia.downloader.swing.popInfo
import welmevia.downloader.swing.setPadding
import welmevia.downloader.swing.setCenter
import welmevia.downloader.swing.setRoot
import welmevia.downloader.swing.updates
import welmevia.downloader.util.Log
import welmevia.shared.kotlin.extensions.ObservableValue
import javax.swing.JButton
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JSlider
import javax.swing.JTextField

class ConfigFrame(private val config: Config, os: Os) {

    /**
     * Working copies; config changes only when hide copies them across.
     */
    private val proxyHostPort = ObservableValue(config.proxyHostPort.value)
    internal val downloadThreads = ObservableValue(config.downloadThreads.value)
    /**
     * The window title follows the platform convention reported by Os.
     */
    private val title = if (os.isMac()) "Preferences" else "Options"

    val frame = JFrame(title).also { frame ->
        frame.onClose { hide() }

        frame.setRoot(JBorderPanel().also { root ->
            root.setPadding(10)

            root.setCenter(JGridBagPanel().also { gridBag ->
                gridBag.anchorEast() + JLabel("Concurrent Downloads: ")
                gridBag.fillWidth() + JFlowPanel.left().apply {
                    +JSlider(JSlider.HORIZONTAL, 1, 8, downloadThreads.value).onChange {
                        downloadThreads.value = value // notify
                    }
                    +JLabel().bindChange(arrayOf(downloadThreads)) {
                        text = "${downloadThreads.value}"
                        jFrame?.pack() // adjust window size
                    }
                }
                gridBag.nextLine()

                gridBag.anchorEast() + JLabel("Proxy \"Host:Port\": ")
                gridBag.fillWidth() + JTextField().updates(proxyHostPort)
                gridBag.nextLine()

                // An empty label spanning both columns acts as a spacer row above the button.
                gridBag.columnSpan(2) + JLabel()
                gridBag.nextLine()

                gridBag.columnSpan(2)
                gridBag.anchorSouth()
                with(gridBag) {
                    +JFlowPanel.center().apply {
                        +JButton("Save").onClick { this@ConfigFrame.hide() }
                    }
                }
            })

            frame.isResizable = false
            frame.pack()
        })
    }

    internal fun hide() {
        try {
            config.proxyHostPort.value = proxyHostPort.value
            config.downloadThreads.value = downloadThreads.value
            // If save throws, config already holds the new values in memory; the user is warned
            // and the frame still hides.
            config.save()
        } catch (e: Exception) {
            Log.warn("Unable to save config", e)
            frame.popInfo("Warning", "Unable to save config")
        } finally {
            frame.isVisible = false
        }
    }

    fun show() {
        // Reseed first, so the window shows the stored values rather than whatever the working
        // copies held before.
        reset()
        frame.display()
    }

    private fun reset() {
        proxyHostPort.value = config.proxyHostPort.value
        downloadThreads.value = config.downloadThreads.value
    }

}
