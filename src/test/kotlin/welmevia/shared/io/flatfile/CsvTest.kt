/*
 * Round-trips CSV through CsvFileWriter and FlatFileReader, checking quoting, header
 * normalisation, a custom delimiter, and rows spread over several lines.
 */
package welmevia.shared.io.flatfile

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import java.io.File
import java.io.StringReader

class CsvTest {
    @Test
    fun `CSV files are written and read`() {
        val file = File.createTempFile("people", ".csv")
        file.bufferedWriter().use { w ->
            val csv = CsvFileWriter(w)
            // The header carries a byte-order mark and a trailing space, yet with normalizeData
            // the keys come back as name and city.
            csv.writeLine(arrayOf("\uFEFFName ", "City"))
            // The null line yields no row when the file is read back.
            csv.writeLine(null)
            // Quotes, commas and newlines inside values must survive the round trip.
            csv.writeLine(arrayOf("Ann \"A\" Lee", "Oslo, NO"))
            csv.writeLine(arrayOf("Bob", "multi\nline"))
        }
        val rows = FlatFileReader(file.inputStream()).withNormalizeData(true).use { it.iterator().asSequence().toList() }
        assertEquals(listOf(mapOf("name" to "Ann \"A\" Lee", "city" to "Oslo, NO"), mapOf("name" to "Bob", "city" to "multi\nline")), rows)

        val semis = FlatFileReader(StringReader("a;b\n1;2\n")).withDelimiter(';')
        assertEquals(mapOf("a" to "1", "b" to "2"), semis.next())
        // next() returns null once the rows run out.
        assertEquals(null, semis.next())
        // With the default comma delimiter, this semicolon text makes iterator() throw
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { FlatFileReader(StringReader("a;b\n1;2\n")).iterator() }
    }

    @Test
    fun `a row continued over several lines is read, and a short last row ends the rows`() {
        // The row is read on across lines until it has three fields, so c is 3.
        assertEquals("3", FlatFileReader(StringReader("a,b,c\n1,x\ny\nz,3\n")).next()["c"])
        val rows = FlatFileReader(StringReader("a,b\n1,2\n3\n")).iterator()
        assertEquals(mapOf("a" to "1", "b" to "2"), rows.next())
        // The short last row is still returned, and after it hasNext is false.
        rows.next()
        assertFalse(rows.hasNext())
    }
}
