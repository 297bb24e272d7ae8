/*
 * Checks the launcher in a separate JVM and the run-mode logic in process. The first test starts
 * the main class with --version and reads its output; the second checks that a missing marker file
 * means PROD_PROD, that asking for the mode on the Swing event thread fails once the marker
 * exists, and that the chooser panel commits the clicked radio button only when OK is pressed.
 */
package welmevia.downloader

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import welmevia.downloader.util.BlockingVar
import java.io.File
import java.util.concurrent.TimeUnit
import javax.swing.JRadioButton
import javax.swing.SwingUtilities

/** Start (--version) and the run-mode choice behind the "testing" marker file. */
class RunModeTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `--version prints the version and exits without starting the app`() {
        val java = File(System.getProperty("java.home"), "bin/java").path
        // Same Java home and classpath as the test run, headless; stderr is merged into stdout, so
        // the trimmed output must be the version line alone.
        val process = ProcessBuilder(java, "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
            "welmevia.downloader.DfsDownloader", "--version").redirectErrorStream(true).start()
        assertTrue(process.waitFor(60, TimeUnit.SECONDS))
        assertEquals("${AppInfo.appName} version ${AppInfo.version}", process.inputStream.bufferedReader().readText().trim())
        assertEquals(0, process.exitValue())
    }

    @Test
    fun `without the marker file it is production, the chooser starts at the given mode and sets the one clicked on OK`() {
        assertEquals(RunMode.PROD_PROD, RunModeLogic.getRunMode(dir))
        assertFalse(File(dir, RunModeLogic.filename).exists())

        val marker = File(dir, RunModeLogic.filename).apply { writeText("DEV_TEST") }
        var onSwing: Throwable? = null
        // The exception is captured on the event thread and checked outside, since a failure
        // thrown inside invokeAndWait would come back wrapped.
        SwingUtilities.invokeAndWait { onSwing = runCatching { RunModeLogic.getRunMode(dir) }.exceptionOrNull() }
        assertTrue(onSwing is IllegalStateException)

        val choice = BlockingVar(RunMode.PROD_TEST)
        val panel = RunModePanel(choice, marker)
        val radios = panel.components.filterIsInstance<JRadioButton>()
        assertEquals(listOf(false, true, false), radios.map { it.isSelected })
        // Index 0 is the mode that confirm then sets, DEV_TEST; the click alone leaves the choice
        // at PROD_TEST.
        radios[0].doClick()
        assertEquals(RunMode.PROD_TEST, choice.value)
        panel.confirmButton.doClick()
        assertEquals(RunMode.DEV_TEST, choice.value)
    }
}
