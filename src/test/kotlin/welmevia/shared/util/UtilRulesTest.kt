/*
 * Collects single rules from small utilities: 12-hour clock parsing in DayHour, StringParser,
 * StringFormat, list products and pairing, Breaker, splitting and hashing in StringUtil, iterator
 * sorting, and FactorySourceList closing its factories when a handler throws.
 */
package welmevia.shared.util

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import welmevia.shared.collection.extensions.sortWith
import welmevia.shared.collection.extensions.pair
import welmevia.shared.collection.extensions.times
import welmevia.shared.concurrent.Breaker

class UtilRulesTest {
    @Test
    fun `twelve o'clock reads as noon with pm and as midnight with am`() {
        assertEquals("12:30", DayHour.fromString("12:30pm").toString())
        // 12:15am maps to 00:15, and 7pm maps to 19:00.
        assertEquals("00:15", DayHour.fromString("12:15am").toString())
        assertEquals("19:00", DayHour.fromString("7pm").toString())
    }

    @Test
    fun `text up to a string keeps its inner spaces and never reads an empty piece as null`() {
        val parser = StringParser("a :b ::c").returnNullWhenEmpty()
        // takeToString reads up to the first "::" and keeps the inner spaces of "a :b".
        assertEquals("a :b", parser.takeToString("::"))
        assertEquals(null, StringParser("::").returnNullWhenEmpty().takeToString("::"))
    }

    @Test
    fun `a format with an empty optional left part reads`() {
        // The optional bracketed dash before b is not written, so the output is only the value of
        // b.
        assertEquals("y", StringFormat.simple("['-']b").toString(mapOf("b" to "y")))
    }

    @Test
    fun `a product with an empty side is empty, and pairing keeps a null`() {
        // times pairs each left item with each right item, so an empty side gives no pairs. pair
        // matches items by position and keeps a null.
        assertEquals(emptyList<Pair<Int, String>>(), emptyList<Int>() * listOf("x"))
        assertEquals(listOf(1 to "a", 2 to null), listOf(1, 2) pair listOf("a", null))
    }

    @Test
    fun `a breaker that is not broken says so without waiting`() {
        // A freshly built Breaker answers false at once.
        assertEquals(false, Breaker("b").isBrokenAndWait())
    }

    @Test
    fun `a separator is found right after a partial match of it`() {
        // In "a,, b" the first comma is not followed by a space, so it stays in the piece "a,". A
        // separator behind the escape character is not split on, and the escape character stays in
        // the piece.
        assertEquals(listOf("a,", "b"), StringUtil.breakAt("a,, b", ", ", '\\').toList())
        assertEquals(listOf("a\\,b", "c"), StringUtil.breakAt("a\\,b,c", ",", '\\').toList())
    }

    @Test
    fun `an MD5 hash has two hex digits for every byte`() {
        // MD5 yields 16 bytes, written as 32 lowercase hex digits; a byte below 0x10 must still
        // produce two digits.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", StringUtil.hashMd5(""))
    }

    @Test
    fun `an iterator sorted without a comparator keeps its items`() {
        // sortWith(null) returns the items in their original order.
        assertEquals(listOf(2, 1), listOf(2, 1).iterator().sortWith(null))
    }

    @Test
    fun `the opened factories are closed when a handler fails`() {
        val closed = mutableListOf<String>()
        // Each source opens an InstanceFactory for its name whose close records that name, so the
        // order of the list shows the order of closing.
        fun source(name: String) = object : FactorySource<String> {
            override fun getFactoryType() = String::class.java
            override fun open(usage: String): Factory<String> = object : InstanceFactory<String>(name) {
                override fun close() { closed += name }
            }
        }
        val list = FactorySourceList<String>().add(source("a")).add(source("b"))
        // forEach opens each source and passes its value to the handler. Throwing for "b" must
        // still close both factories, "a" first, and the exception still reaches the caller.
        assertThrows<IllegalStateException> { list.forEach("use") { if (it == "b") throw IllegalStateException() } }
        assertEquals(listOf("a", "b"), closed)
    }
}
