/*
 * Builds the run mode dialog as one vertical column: a header, one radio button per RunMode, a
 * footer, and a row with OK and a delete link. Clicking a radio only updates the private mode
 * field. The shared choice is set only when OK is pressed. The link deletes the marker file and
 * exits at once.
 */
package welmevia.downloader

import welmevia.downloader.swing.JFlowPanel
import welmevia.downloader.swing.hGap
import welmevia.downloader.swing.htmlLabel
import welmevia.downloader.swing.setPadding
import welmevia.downloader.swing.vGap
import welmevia.downloader.swing.wrapHtml
import welmevia.shared.kotlin.extensions.ObservableVar
import java.awt.Component
import java.awt.Cursor
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.io.File
import javax.swing.BoxLayout
import javax.swing.ButtonGroup
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JRadioButton
import kotlin.system.exitProcess

class RunModePanel(choice: ObservableVar<RunMode>, config: File) : JPanel() {

  private val headerText = (
      """<b>Choose run mode:</b>""").htmlLabel()
  private val footerText = ("""
    This determines which settings are used from the Ops Downloader page.<br/>
    You are seeing this because the <code>'${config.name}'</code> file exists.
    """.trimIndent()).htmlLabel()
  val confirmButton: JButton = JButton("OK").apply {
    // The mode field is read at click time, so it holds the last radio clicked, even though it is
    // declared below.
    addActionListener { choice.value = mode }
  }
  private val deleteLink: JLabel = JLabel().apply {
    text = "<span color='gray'>Delete '${config.name}' file & exit</span>".wrapHtml()
    cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        config.delete()
        exitProcess(0)
      }
    })
  }
  /**
   * Starts from the choice's current value, so the radio for the mode read from file is
   * preselected.
   */
  private var mode: RunMode = choice.value

  private fun gap(): Component = vGap(16)
  init {
    layout = BoxLayout(this, BoxLayout.Y_AXIS)
    setPadding(16)

    add(headerText)
    add(gap())
    val group = ButtonGroup()
    RunMode.values().forEach { mode ->
      val radio = JRadioButton(mode.displayName)
      radio.isSelected = mode == this.mode
      group.add(radio)
      add(radio)
      radio.addActionListener { this.mode = mode }
    }
    add(gap())
    add(footerText)
    add(gap())
    add(JFlowPanel.center().apply {
      add(confirmButton)
      add(hGap(32))
      add(deleteLink)
    })
    // BoxLayout positions children by alignmentX, so setting every child to left keeps the column
    // flush left instead of mixing alignments.
    components.forEach {
      if (it is JComponent)
        it.alignmentX = Component.LEFT_ALIGNMENT
    }
  }

}
