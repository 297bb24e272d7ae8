/*
 * Checks several collection helpers. It covers Pair and Tuple equality and hashing as map keys,
 * Tuple ordering and a transform cache keyed by a pair of types. It also covers insertion into an
 * ArrayBuffer, InterfaceMultiMap lookup by an object's class and Iterables over a primitive array.
 */
package welmevia.shared.collection

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import welmevia.shared.transform.ConcurrentMapTransformCache
import welmevia.shared.transform.IdentityTransform

class TupleTest {
    @Test
    fun `pairs and tuples with equal parts find the same map entry`() {
        val byPair = hashMapOf(Pair("a", 1) to "one", Pair(null, 2) to "two")
        assertEquals("one", byPair[Pair.newInstance("a", 1)])
        assertEquals("two", byPair[Pair<String?, Int>(null, 2)])
        assertEquals(null, byPair[Pair("a", 2)])

        // Tuple compares array parts by their contents, since a new array with the same elements
        // finds the entry.
        val byTuple = hashMapOf(Tuple("a", arrayOf(1, 2)) to "x")
        assertEquals("x", byTuple[Tuple("a", arrayOf(1, 2))])
        // A Tuple with a trailing null differs from the shorter one, so the number of parts
        // counts.
        assertNotEquals(Tuple("a"), Tuple("a", null))
        // Ordering puts a null first and a shorter tuple before a longer one with the same start.
        assertEquals(listOf(Tuple(null), Tuple("a"), Tuple("a", 1), Tuple("b")),
            listOf(Tuple("b"), Tuple("a", 1), Tuple("a"), Tuple(null)).sorted())

        // the transform cache keys its entries by a Tuple of the two types
        val cache = ConcurrentMapTransformCache()
        val transform = IdentityTransform(String::class.java)
        cache.put(String::class.java, String::class.java, transform)
        assertSame(transform, cache.findLocalTransformFor(welmevia.shared.transform.TransformUtil.TRANSFORMER, String::class.java, String::class.java))
    }

    @Test
    fun `an insert inside an array buffer stores the new element`() {
        val buffer = ArrayBuffer<String>(5)
        buffer.add("a"); buffer.add("b"); buffer.add("c")
        // The insert at index 1 shifts b and c one place right.
        buffer.add(1, "x")
        assertEquals(listOf("a", "x", "b", "c"), buffer.toList())
    }

    @Test
    fun `an interface multi map keeps every value put for a type`() {
        val map = InterfaceMultiMap<String>()
        map.put(Exception::class.java, "a")
        map.put(Exception::class.java, "b")
        map.put(java.io.IOException::class.java, "io")
        // Lookup starts from the object's class: a RuntimeException gets both values put under
        // Exception, in order, while an IOException gets only the value under its own class.
        assertEquals(listOf("a", "b"), map[RuntimeException()])
        assertEquals(listOf("io"), map[java.io.IOException()])
    }

    @Test
    fun `a primitive array is iterated element by element`() {
        // Iterating an IntArray yields its elements 1, 2 and 3 one by one.
        assertEquals(listOf(1, 2, 3), Iterables.iterate<Any>(intArrayOf(1, 2, 3)).toList())
    }
}
