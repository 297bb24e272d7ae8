/*
 * Checks that when an OutputFile's delivery callback throws, the failure reaches the caller from
 * copyFrom, moveFrom and close.
 */
package welmevia.shared.io.stream

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.io.IOException
import java.io.UncheckedIOException

class OutputFileTest {
    @Test
    fun `a failed delivery on close reaches the caller`(@TempDir dir: File) {
        val source = File(dir, "in.txt").apply { writeText("data") }
        val failing = OutputFile(File(dir, "out.txt")) { throw IOException("upload failed") }
        // copyFrom passes the IOException through with its message, moveFrom throws an IOException
        // as well, and close reports it wrapped in UncheckedIOException.
        assertEquals("upload failed", assertThrows<IOException> { failing.copyFrom(source) }.message)
        assertThrows<IOException> { failing.moveFrom(source) }
        assertThrows<UncheckedIOException> { failing.close() }
    }
}
