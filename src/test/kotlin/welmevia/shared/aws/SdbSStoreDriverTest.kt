/*
 * Runs SStore over SdbSStoreDriver against a local SimpleDB server, using a mapping of Note. In
 * it, id is the key, tags is a multi-valued list and version is an optimistic-lock counter kept as
 * a three-digit zero-padded string. One test saves, fetches, pages, filters and deletes notes,
 * including in a domain whose name has a dot. The other shows a stale save rejected on its
 * version.
 */
package welmevia.shared.aws

import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import standin.simpledb.SimpleDbStandIn
import welmevia.shared.dao.DaoVersionException
import welmevia.shared.http.CommonsHttpRequestFactory
import welmevia.shared.node.SNodeBuilder
import welmevia.shared.sstore.SMappingBuilder
import welmevia.shared.sstore.SStore

/**
 * The bean the mappings read and write; version starts at 0 and a save raises it, so a first save
 * leaves 1.
 */
class Note {
    var id: String? = null
    var title: String? = null
    var tags: List<String>? = null
    var version: Int = 0
}

class SdbSStoreDriverTest {
    companion object {
        private val standIn = SimpleDbStandIn("AKID", "SECRET")
        /**
         * The mappings are built once for the class and shared by both tests.
         */
        val TABLE = SMappingBuilder.bean(Note::class.java)
        val ID = SMappingBuilder.mapping(TABLE, "id").key().build()
        val TITLE = SMappingBuilder.mapping(TABLE, "title").build()
        val TAGS = SMappingBuilder.mapping(TABLE, "tags").asList(String::class.java).multiValued().build()
        /**
         * The version is stored as a string padded to three digits, so it compares correctly as
         * text.
         */
        val VERSION = SMappingBuilder.mapping(TABLE, "version").version().asStringIntZeroPad(3).build()

        @BeforeAll @JvmStatic fun start() {
            System.setProperty(AwsSimpleDb.ENDPOINT_PROPERTY, "http://localhost:${standIn.start(0)}/")
        }

        @AfterAll @JvmStatic fun stop() = standIn.stop()
    }

    /**
     * Builds an unsaved note from an id, a title and any number of tags; its version stays 0 until
     * saved.
     */
    private fun note(id: String, title: String, vararg tags: String) =
        Note().also { it.id = id; it.title = title; it.tags = tags.toList() }

    @Test
    fun `records are stored, fetched, selected and deleted through SStore`() {
        val driver = SdbSStoreDriver(CommonsHttpRequestFactory(), "AKID", "SECRET", "notes")
        val store = SStore(SNodeBuilder.SIMPLE, driver, TABLE)
        store.save(note("n1", "first", "a", "b"))
        store.save(note("n2", "it's second", "b"))
        store.save(note("n3", "third", "c"))

        val n2 = store.fetch("n2", Note::class.java)
        // A one-element tag list comes back as a list, and the first save has set the version to
        // 1.
        assertEquals(listOf("it's second", listOf("b"), 1), listOf(n2.title, n2.tags, n2.version))
        assertNull(store.fetch("missing", Note::class.java))

        assertEquals(3, store.select().list(Note::class.java).size)
        // Sorted by title, the notes run first, it's second, third, and setPage(2, 2) leaves only
        // the last, n3.
        val secondPage = store.select().apply { orderByAsc(TITLE); setPage(2, 2) }.list(Note::class.java)
        assertEquals(listOf("n3"), secondPage.map { it.id })
        // The key is the item's name, in any condition or order on it.
        assertEquals(listOf("n3", "n2"), store.select().apply { whereNotEquals(ID, "n1"); orderByDesc(ID) }.list(Note::class.java).map { it.id })
        // A domain name containing a dot works for save and count alike.
        val dotted = SStore(SNodeBuilder.SIMPLE, SdbSStoreDriver(CommonsHttpRequestFactory(), "AKID", "SECRET", "app.notes"), TABLE)
        dotted.save(note("d1", "dotted"))
        assertEquals(1, dotted.select().count())
        // whereEquals on the multi-valued tags matches a note when any of its tags equals b; with
        // the title prefix, apostrophe included, only n2 qualifies.
        val tagged = store.select().whereEquals(TAGS, "b").whereStartsWith(TITLE, "it's")
        assertEquals(listOf("n2"), tagged.list(Note::class.java).map { it.id })
        assertEquals(1, tagged.count())

        store.deleteById("n1")
        // A delete query removes every note whose tags contain c, here n3.
        store.delete().apply { whereEquals(TAGS, "c") }.execute()
        assertEquals(listOf("n2"), store.select().list(Note::class.java).map { it.id })
    }

    @Test
    fun `a save over a record changed since it was read fails on its version`() {
        // Each test uses its own domain, so the other test's notes never appear here.
        val store = SStore(SNodeBuilder.SIMPLE, SdbSStoreDriver(CommonsHttpRequestFactory(), "AKID", "SECRET", "versioned"), TABLE)
        store.save(note("v1", "draft"))
        // stale holds version 1; the save of the fresh fetch below moves the stored record to
        // version 2.
        val stale = store.fetch("v1", Note::class.java)
        store.save(store.fetch("v1", Note::class.java).also { it.title = "final" })
        // stale still carries version 1, which no longer matches the stored 2, so the save throws
        // and the stored title stays final.
        assertThrows(DaoVersionException::class.java) { store.save(stale) }
        assertEquals(listOf("final", 2), store.fetch("v1", Note::class.java).let { listOf(it.title, it.version) })
    }
}
