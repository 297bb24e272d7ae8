/*
 * Tests record sets: a one-to-many join of two sources read in key order, the typed RecordUtil
 * getters on a MutableRecord, and that every set the code opens is closed again. Rows keeps a
 * count that goes up when a set is built and down on close. A count of zero after reading
 * therefore shows that the join and the helpers released everything they opened, even when a plain
 * loop or an exception ended the read.
 */
package welmevia.shared.record

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import welmevia.shared.record.util.JoinOneToManySource
import welmevia.shared.record.util.MutableRecord
import welmevia.shared.record.util.RecordSetManager
import welmevia.shared.record.util.RecordUtil

class RecordTest {
    /** Rows of a table read in key order, as a store would hand them out. */
    class Rows(private vararg val rows: Map<String, Any?>) : RecordSetSource {
        /**
         * Sets opened but not yet closed; one counter is shared by every set this source hands
         * out.
         */
        var open = 0
        override fun iterator() = openRecordSet()
        override fun openRecordSet(): RecordSet = object : RecordSet {
            // The also block runs when the anonymous set is built, so each openRecordSet call
            // counts exactly once.
            val rest = ArrayDeque(rows.map { MutableRecord(it) }).also { open++ }
            override fun hasNext() = rest.isNotEmpty()
            override fun next(): Record = rest.removeFirst()
            override fun peekNext(): Record = rest.first()
            override fun close() { open-- }
            override fun remove() = throw UnsupportedOperationException()
        }
    }

    @Test
    fun `records join one to many, are read and typed`() {
        val people = Rows(mapOf("id" to 1, "name" to "Ann"), mapOf("id" to 2, "name" to "Bob"), mapOf("id" to 3, "name" to "Cy"))
        val phones = Rows(mapOf("person" to 1, "no" to "100"), mapOf("person" to 1, "no" to "101"), mapOf("person" to 3, "no" to 300))
        val read = mutableListOf<String>()
        // Each people row gets, under "phones", the phone rows whose person equals its id; Bob has
        // no match and gets an empty list.
        RecordSetManager(JoinOneToManySource(people, "id", phones, "person", "phones")).read { r ->
            read += "${RecordUtil.require(r, "name", String::class.java)}:${RecordUtil.getList(r, "phones", Record::class.java).map { RecordUtil.get(it, "no", String::class.java) }}"
        }
        assertEquals(listOf("Ann:[100, 101]", "Bob:[]", "Cy:[300]"), read)
        assertEquals(0, people.open + phones.open)
        // A plain loop, which never calls close, still leaves no set open, even with a right record left over.
        val leftover = Rows(mapOf("person" to 9, "no" to "900"))
        // The lone phone row for person 9 matches no one, so the count is still three and that row
        // is simply left unread.
        assertEquals(3, JoinOneToManySource(people, "id", leftover, "person", "phones").count())
        assertEquals(0, people.open + leftover.open)

        // add collects several values under one key as a list, while put stores a single value,
        // here null.
        val r = MutableRecord().apply { add("tag", "a"); add("tag", "b"); put("none", null); put("n", 5) }
        assertEquals(listOf("a", "b"), RecordUtil.requireList(r, "tag", String::class.java))
        // A key held with a null value reads as an empty list, whereas a key never set throws
        // NullPointerException.
        assertEquals(listOf<String>(), RecordUtil.getList(r, "none", String::class.java))
        assertThrows(NullPointerException::class.java) { RecordUtil.getList(r, "missing", String::class.java) }
        // A stored Int is not widened to Long; asking for Long throws ClassCastException.
        assertThrows(ClassCastException::class.java) { RecordUtil.get(r, "n", Long::class.javaObjectType) }
        assertTrue(MutableRecord(r).isSame(r))
        // getFirstAndOnly refuses a source holding three records and still closes the set it
        // opened.
        assertThrows(IllegalArgumentException::class.java) { RecordUtil.getFirstAndOnly(people) }
        assertEquals(0, people.open)
    }
}
