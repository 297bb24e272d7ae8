/*
 * Shows a prompt used when the chosen project name collides with something already in the download
 * location. The heading wording depends on whether dlContext.projectFolder is a directory, and the
 * text field is wired to dlContext.projectName. A button replaces the field's text with an unused
 * name, and a small grey note explains how existing files are treated. The constraint calls before
 * each + apply to the component added next, and nextLine starts a new grid row.
 */
package welmevia.downloader.dl

import welmevia.downloader.AppContext
import welmevia.downloader.AppInfo
import welmevia.downloader.swing.JFlowPanel
import welmevia.downloader.swing.JGridBagPanel
import welmevia.downloader.swing.emptyBorder
import welmevia.downloader.swing.htmlLabel
import welmevia.downloader.swing.onClick
import welmevia.downloader.swing.setPadding
import welmevia.downloader.swing.updates
import java.awt.Color
import java.awt.Font
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JTextField

class ReusePanel(private val context: AppContext, private  val dlContext: DownloadContext) : JGridBagPanel() {

	private val inputField: JTextField = JTextField(25).updates(dlContext.projectName)

	init {
		setPadding(16)
		// columnSpan(2) lets the heading cover both the field column and the button column.
		anchorLineStart().columnSpan(2)
		+JFlowPanel.left().apply {
			+JLabel().apply {
				font = font.deriveFont(font.style or Font.BOLD)
				text = if (dlContext.projectFolder.isDirectory){
					"${context.os.directoryLabel} already exists"
				}else{
					"File with same name already exists"
				}
			}
		}
		nextLine()
		fillWidth().anchorLineStart()
		+inputField
		fillFixed().anchorLineStart()
		+JButton("Find Unused Name").onClick {
			// Only the name of the File returned by findNew is used, computed from the current
			// base folder and project name.
			inputField.text = context.os.findNew(dlContext.downloadBase.value, dlContext.projectName.value).name
		}
		nextLine()
		anchorLineStart().columnSpan(2).fillWidth()
		+("When downloading to an existing folder, \n" +
				"files with the same name and file size are skipped, \n" +
				"allowing a previously-started download to resume without re-downloading. \n" +
				"Files with the same name but different size are replaced, \n" +
				"allowing updated versions of files to be downloaded.").htmlLabel(AppInfo.messageWidth).apply {
			font = Font(font.name, Font.PLAIN, 11)
			foreground = Color(60, 60, 60)
			border = emptyBorder(16)
		}
	}
}
