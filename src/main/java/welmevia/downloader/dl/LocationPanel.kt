/*
 * Builds the download-settings panel where the user picks the target folder, enters the project
 * name and decides whether setups become separate folders, with each control tied to a property of
 * the download context. Each chain of layout constraint calls sets up the next grid cell, and the
 * following unary-plus adds a component with those constraints. The folder button hands off to a
 * JavaFX directory chooser on the JavaFX thread, writes the chosen folder back into the context,
 * and then repacks the frame on the Swing thread.
 */
package welmevia.downloader.dl

import welmevia.downloader.AppContext
import welmevia.downloader.AppStyle
import welmevia.downloader.swing.JGridBagPanel
import welmevia.downloader.swing.bind
import welmevia.downloader.swing.bindChange
import welmevia.downloader.swing.onClick
import welmevia.downloader.swing.setPadding
import welmevia.downloader.swing.swingThread
import welmevia.downloader.swing.updates
import java.io.File
import javafx.application.Platform
import javafx.embed.swing.JFXPanel
import javafx.stage.DirectoryChooser
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JSeparator
import javax.swing.JTextField
import javax.swing.SwingConstants

class LocationPanel(
    private val context: AppContext,
    private val dlContext: DownloadContext,
    private val frame: JFrame
) : JGridBagPanel() {

    init {
        setPadding(10, 20, 40, 20)

        val lineSpacing = 10

        anchorLineStart().fillFixed().paddingX(10).paddingY(20)
        +JLabel("Download to:").apply { font = AppStyle.bigLabelFont }
        anchorLineStart().fillFixed()
        // Only used to look up the system icon of the chosen folder
        val iconSource = JFileChooser()
        +JButton().apply {
            font = AppStyle.buttonFont
        }.bindChange(arrayOf(dlContext.downloadBase)) {
            val dir = dlContext.downloadBase.value
            text = dir.name
            icon = iconSource.getIcon(dir)
        }.onClick(
            {
                // Creating a JFXPanel starts the JavaFX runtime
                JFXPanel()
                // DirectoryChooser has to be built and shown on the JavaFX application thread.
                // showDialog(null) blocks that thread until the dialog closes and returns null on
                // cancel, which leaves downloadBase unchanged.
                Platform.runLater {
                    val fc = DirectoryChooser()
                    fc.initialDirectory = dlContext.downloadBase.value
                    val r = fc.showDialog(null)
                    if (r != null) {
                        dlContext.downloadBase.value = r
                    }
                    // The frame is repacked on the Swing thread, even after a cancel, because a
                    // new folder name can change the button's preferred width.
                    swingThread {
                        frame.pack()
                    }
                }
            }
        )
        nextLine()
        // The separator spans both grid columns, so it runs under the label and the control
        // column.
        columnSpan(2).fillWidth()
        +JSeparator(SwingConstants.HORIZONTAL)
        nextLine()
        anchorLineStart().fillFixed().paddingX(10).insets(lineSpacing)
        +JLabel("Save as:").apply { font = AppStyle.bigLabelFont }
        anchorLineStart().fillWidth().insets(lineSpacing)
        +JTextField().updates(dlContext.projectName)
        nextLine()
        // skip() sits before the checkbox's constraints, so the checkbox follows an empty first
        // cell on this row.
        skip().anchorLineStart().insets(lineSpacing)
        +JCheckBox("Setups as ${context.os.directoriesLabel}").bind(dlContext.setupsAsFolders).apply {
            border = null
        }
        nextLine()
        columnSpan(2).fillWidth()
    }

}
