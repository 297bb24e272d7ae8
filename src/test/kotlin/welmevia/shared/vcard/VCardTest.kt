/*
 * Feeds vCard text to AndriodVCardParser and records its callbacks in Contacts, one map per card
 * keyed by property name. The file holds a version 3.0 card, with TYPE parameters, escapes and a
 * folded line, and a version 2.1 card, with a quoted-printable value and a bare type parameter.
 * Text that leaves a card unterminated must throw TransformException.
 */
package welmevia.shared.vcard

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import welmevia.shared.io.stream.InputStreamFiles
import welmevia.shared.transform.TransformException
import java.io.File

class VCardTest {
    /** Collects each card as property name -> (types, values), as an importer of contacts would. */
    class Contacts : VCardImportHandler {
        val cards = mutableListOf<MutableMap<String, Pair<Set<String>, List<String>>>>()
        val batches = mutableListOf<Int>()
        /**
         * startBatch and endBatch both append their count, so a file with two cards gives [2, 2].
         */
        override fun startBatch(count: Int) { batches += count }
        override fun beginCard() { cards += mutableMapOf() }
        /**
         * Each property is stored in the most recently begun card; a repeated name in the same
         * card overwrites the earlier entry.
         */
        override fun setProperty(name: String, features: Collection<String>, values: List<String>) { cards.last()[name] = features.toSet() to values }
        override fun endCard() {}
        override fun endBatch(count: Int) { batches += count }
    }

    @Test
    fun `a file with two cards gives two contacts with their fields`() {
        val file = File.createTempFile("contacts", ".vcf").apply {
            writeText("BEGIN:VCARD\r\nVERSION:3.0\r\nN:Doe;John;;;\r\nFN:John Doe\r\nTEL;TYPE=home,voice:+1 555 0100\r\n" +
                "EMAIL;TYPE=INTERNET:john@example.com\r\nNOTE:line one\\nline two\\, mo\r\n re\r\nEND:VCARD\r\n" +
                "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Roe;Jane\r\nFN;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:J=C3=A9ssica=20=\r\n" +
                "Roe\r\nTEL;WORK:+1 555 0199\r\nEND:VCARD\r\n")
        }
        val contacts = Contacts()
        AndriodVCardParser().process(InputStreamFiles.fromFile(file), contacts)
        assertEquals(listOf(2, 2), contacts.batches)
        val (john, jane) = contacts.cards
        // N keeps all five semicolon-separated parts, with the empty ones as "", and has no types.
        assertEquals(setOf<String>() to listOf("Doe", "John", "", "", ""), john["N"])
        // TYPE=home,voice comes back as the upper-case set HOME, VOICE.
        assertEquals(setOf("HOME", "VOICE") to listOf("+1 555 0100"), john["TEL"])
        assertEquals(listOf("john@example.com"), john["EMAIL"]!!.second)
        // \n becomes a newline and \, a comma. The following line that starts with a space is
        // joined on with that space removed, giving "more".
        assertEquals(listOf("line one\nline two, more"), john["NOTE"]!!.second)
        // The quoted-printable UTF-8 value is decoded, and its soft line break joins it to the
        // next line.
        assertEquals(listOf("Jéssica Roe"), jane["FN"]!!.second)
        // The 2.1 bare parameter WORK is read as a type.
        assertEquals(setOf("WORK") to listOf("+1 555 0199"), jane["TEL"])
        assertThrows(TransformException::class.java) {
            // This text ends without END:VCARD.
            AndriodVCardParser().process(InputStreamFiles.fromString("BEGIN:VCARD\nFN:open\n"), Contacts())
        }
    }
}
