/*
 * Picks the run mode at startup. Without the marker file it returns PROD_PROD. Otherwise it shows
 * a dialog preselected with the mode stored in that file, holds the calling thread until OK
 * supplies a value, then writes the pick back to the same file.
 */
package welmevia.downloader

import welmevia.downloader.util.BlockingVar
import java.io.File
import javax.swing.JFrame
import javax.swing.SwingUtilities

object RunModeLogic {

  // Marker file in the data dir that enables run mode selection
  const val filename = "testing"

  fun getRunMode(dataDir: File): RunMode {
    val config = File(dataDir, filename)
    if (!config.exists()) return RunMode.PROD_PROD

    // Do not attempt to run Swing on Swing EDT
    if (SwingUtilities.isEventDispatchThread())
      throw IllegalStateException("Do not call on Swing thread")

    // read
    val choice = readMode(config) ?: RunMode.PROD_TEST
      val box = BlockingVar(choice)
        val panel = RunModePanel(box, config)
      val frame = JFrame("Choose Run Mode").apply {


        // Closing the window ends the process, since nothing else would supply the value the wait
        // below needs.
        defaultCloseOperation = JFrame.EXIT_ON_CLOSE
        contentPane.add(panel)
        rootPane.defaultButton = panel.confirmButton
        pack()
        minimumSize = preferredSize
        isVisible = true
      }

      // blocks
      val mode = box.waitForValue()

      frame.apply {
        isVisible = false
        dispose()
      }
    // write
    writeMode(config, mode)
    return mode
  }

  private fun readMode(config: File): RunMode? {
    val text = config.readText()
    if (text.isBlank())
      return null
    // Only an exact name matches, so text like PROD_TEST followed by a newline gives null and the
    // caller falls back to PROD_TEST.
    return RunMode.values().find { it.name == text }
  }

  private fun writeMode(config: File, mode: RunMode) =
      try {
        // Write failures are swallowed, so the chosen mode is still returned.
        config.writeText(mode.name)
      } catch (ex: Exception) {
        // Ignored
      }
}
