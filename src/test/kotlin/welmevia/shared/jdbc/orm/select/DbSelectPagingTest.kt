package welmevia.shared.jdbc.orm.select

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import welmevia.shared.collection.PagerRequest
import welmevia.shared.jdbc.TestDbs
import welmevia.shared.jdbc.orm.Item
import welmevia.shared.jdbc.orm.ItemTable

class DbSelectPagingTest {

    @Test
    fun `paging bounds - default and maximum limit, pager walk, key page set`() {
        val table = ItemTable(TestDbs.unique("page_item"))
        TestDbs.sessions(TestDbs.pg).open("paging").use { db ->
            db.writeConnection.executeCommand("CREATE TABLE ${table.tableName} (id INT PRIMARY KEY, name VARCHAR(40), qty INT)")
            val items = table.session(db)
            (1..5).forEach { items.insert(Item(it, "item$it", it)) }
            fun select() = items.select().orderByAsc(table.id).selector

            // A missing (0) or too large limit falls back to the maximum; the hit count is of all rows.
            val defaulted = select().listPaged(db, Item::class.java, PagerRequest(2, 0), 2)
            assertEquals(listOf(3, 4), defaulted.list.map { it.id })
            assertEquals(5, defaulted.hitCount)
            val capped = PagerRequest(4, 100)
            assertEquals(listOf(5), select().listPaged(db, Item::class.java, capped, 2).list.map { it.id })
            assertEquals(2, capped.limit)

            // The pager moves by the rows it got until the hit count is reached.
            val pager = select().setLimit(2).page(db, Item::class.java)
            val pages = mutableListOf(pager.list.map { it.id })
            while (pager.moveNext()) pages.add(pager.list.map { it.id })
            assertEquals(listOf(listOf(1, 2), listOf(3, 4), listOf(5)), pages)

            // More rows than fit in memory: pages load by key.
            val keyed = select().page(db, Item::class.java, 2, 1)
            assertEquals(3, keyed.pageCount)
            assertEquals(listOf(5), keyed.getPage(2).map { it.element.id })
        }
    }
}
