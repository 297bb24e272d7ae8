/*
 * Tests HexStringDecoder. It replaces \x followed by two hex digits with one character, either
 * line by line from one file to another through main, or on a single string through decode. An
 * escape with fewer than two digits, or with non-hex digits, stays in the text as written.
 */
package welmevia.shared.util

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class HexStringDecoderTest {
    @Test
    fun `main decodes each line of a file into another file`(@TempDir dir: File) {
        val input = File(dir, "in.txt").apply { writeText("a\\x41b\nplain \\x7a\\x5A\n") }
        val output = File(dir, "out.txt")
        HexStringDecoder.main(arrayOf(input.path, output.path))
        assertEquals(listOf("aAb", "plain zZ"), output.readLines())
    }

    @Test
    fun `an escape cut short at the end of a line or not of hex digits is kept as it is`() {
        assertEquals("ab\\x4", HexStringDecoder.decode("ab\\x4"))
        // The bad escape is left as written, and decoding carries on to the valid escape later in
        // the same string.
        assertEquals("bad \\xZZ escape then A more", HexStringDecoder.decode("bad \\xZZ escape then \\x41 more"))
    }
}
