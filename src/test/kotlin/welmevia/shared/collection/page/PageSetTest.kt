/*
 * Checks paged sets. ListPageSet splits a list into fixed-size pages, allows moves within and
 * across pages, removals and additions, and records each entry's change from its initial index
 * until resetInitial. MapPageSet and PageSetTransform page a map's values and view them through a
 * transform.
 */
package welmevia.shared.collection.page

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import welmevia.shared.transform.AbstractTransform

class PageSetTest {
    /**
     * Lists the elements of a page in order.
     */
    private fun <T> Page<T>.elements() = map { it.element }

    @Test
    fun `paging sets page, move entries and report their changes`() {
        val set = ListPageSet<String>(listOf("a", "b", "c", "d", "e"), 2)
        // Five entries at two per page make three pages, the last holding only e.
        assertEquals(3, set.pageCount)
        assertEquals(listOf("e"), set.getPage(2).elements())
        // A negative index counts from the end, so -1 is e at index 4 on page 2.
        assertEquals(PageEntry(4, 2, "e"), set.getByIndex(-1))

        set.moveToPageBegin(0, set.getByIndex(3))           // d to the front
        set.getPage(1).let { it.moveToLocal(1, it.getByLocal(0)) }   // b and c swap
        set.remove(4)                                        // e
        set.addById("f")
        assertEquals(listOf("d", "a", "c", "b", "f"), (0..2).flatMap { set.getPage(it).elements() })
        // Changes compare each id's initial and current index. Moving d from 3 to 0 pushes a to 1,
        // the swap leaves c at 2 and b at 3, and f is added at 4 where e was removed; c ends where
        // it began, so it has no change.
        assertEquals(setOf("move a 0->1", "move b 1->3", "move d 3->0", "add f 4", "remove e 4"),
            set.changesById.map {
                when {
                    it.isAdded -> "add ${it.id} ${it.currentIndex}"
                    it.isRemoved -> "remove ${it.id} ${it.initialIndex}"
                    else -> "move ${it.id} ${it.initialIndex}->${it.currentIndex}"
                }
            }.toSet())
        set.resetInitial()
        assertEquals(listOf<PageSetChange>(), set.changesById)

        val map = MapPageSet(linkedMapOf<Any, Int>("x" to 1, "y" to 2, "z" to 3), 2)
        val doubled = PageSetTransform(map, object : AbstractTransform<Int, String>(Int::class.javaObjectType, String::class.java) {
            override fun fromSource(n: Int?) = "${n!! * 2}"
            override fun toSource(s: String?) = s!!.toInt() / 2
        })
        // With two per page, page 1 of the map holds z's 3, shown doubled as 6.
        assertEquals(listOf("6"), doubled.getPage(1).elements())
        // After resizing to three per page, moving the first local entry to position 2 reorders
        // the map's values from 1, 2, 3 to 2, 3, 1.
        assertEquals(listOf(2, 3, 1), map.alterPageSize(3).getPage(0).let { it.moveToLocal(2, it.getByLocal(0)); map.getPage(0).elements() })
    }
}
