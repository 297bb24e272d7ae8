/*
 * Runs one write, read and list scenario over the directory store and the memory store. It then
 * checks the memory store's space accounting and the kind of node VarFileStore gives for files and
 * folders. It also resolves store references through a ResourceLocator, where a FileStoreSet maps
 * reference prefixes to factories, and checks that the read-only wrapper refuses writes.
 */
package welmevia.shared.io.filestore

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import welmevia.shared.io.InputStreamMessages
import welmevia.shared.io.IoUtil
import welmevia.shared.io.SizeInBytes
import welmevia.shared.transform.TransformException
import java.io.File

class FileStoreTest {
    /**
     * Reads a whole file as a string through the store's data node.
     */
    private fun FileStore.read(name: String) = IoUtil.toString(getData(name).openInputStream())

    /**
     * save overwrites what createNew wrote, and getStore gives a sub-store that can be written
     * straight away. listFiles shows only direct files, not sub's b.txt, and listStores shows the
     * one sub-store. A second createNew on an existing name throws, and rename moves the content
     * so the old name no longer exists. getData on a missing name returns a node reporting
     * not-exists rather than throwing.
     */
    private fun writeReadList(store: FileStore) {
        store.createNew("a.txt", InputStreamMessages.fromString("alpha"))
        store.save("a.txt", InputStreamMessages.fromString("alpha2"))
        store.getStore("sub").save("b.txt", InputStreamMessages.fromString("beta"))
        assertEquals("alpha2", store.read("a.txt"))
        assertEquals("beta", store.getStore("sub").read("b.txt"))
        assertEquals(listOf("a.txt"), store.listFiles().map { it.name })
        assertEquals(1, store.listStores().size)
        assertThrows<FileStoreFileAlreadyExistException> { store.createNew("a.txt", InputStreamMessages.fromString("x")) }
        store.rename("a.txt", "c.txt")
        assertFalse(store.exists("a.txt"))
        assertEquals("alpha2", store.read("c.txt"))
        assertFalse(store.getData("missing.txt").exists())
    }

    @Test
    fun `a DirFileStore writes, reads and lists`(@TempDir dir: File) {
        writeReadList(DirFileStore(File(dir, "store")))
        // The directory store maps sub-stores to real subfolders, so the file can be read straight
        // from disk.
        assertEquals("beta", File(dir, "store/sub/b.txt").readText())
    }

    @Test
    fun `a MemoryFileStore writes, reads and lists`() {
        // The scenario needs an empty store, and getInstance() with no name is relied on to give
        // one.
        writeReadList(MemoryFileStore.getInstance())
    }

    @Test
    fun `a MemoryFileStore's free space drops on write and comes back on remove`() {
        // With 1000 bytes, alpha (5) and beta2 (5) leave 990, so overwriting b.txt replaced beta's
        // 4 bytes rather than adding to them; removing both files restores 1000.
        val store = MemoryFileStore.getInstance(SizeInBytes(1000))
        store.createNew("a.txt", InputStreamMessages.fromString("alpha"))
        store.save("b.txt", InputStreamMessages.fromString("beta"))
        store.save("b.txt", InputStreamMessages.fromString("beta2"))
        assertEquals(990L, store.free.toLong())
        store.remove("a.txt")
        store.remove("b.txt")
        assertEquals(1000L, store.free.toLong())
    }

    @Test
    fun `a VarFileStore gives a file node for a file and a store node for a folder`() {
        val mem = MemoryFileStore.getInstance()
        mem.save("a.txt", InputStreamMessages.fromString("alpha"))
        mem.getStore("sub").save("b.txt", InputStreamMessages.fromString("beta"))
        // VarFileStore gets a reference string and the store it names; getNode reports a file for
        // a file and a store for a folder.
        val store = VarFileStore("var:" + mem.reference, mem)
        assertTrue(store.getNode("a.txt").isFileRef)
        assertTrue(store.getNode("sub").isFileStore)
    }

    @Test
    fun `store references resolve back to their store by prefix`(@TempDir dir: File) {
        // The part before the colon picks the factory, and a plain file path resolves through the
        // default directory factory, while an unregistered prefix such as nope: fails with
        // TransformException.
        val stores = FileStoreSet().apply {
            register("mem", MemoryFileStore.FACTORY)
            register("classpath", ClasspathFileStore.FACTORY)
            registerDefault(DirFileStoreFactory())
        }
        val locator = ResourceLocator(stores)
        val mem = MemoryFileStore.getInstance("shared-test")
        mem.save("m.txt", InputStreamMessages.fromString("in memory"))
        // A named memory store's reference resolves back to the very same instance.
        assertSame(mem, locator.getFileStore(mem.reference))
        assertEquals("in memory", IoUtil.toString(locator.getInputStream(mem.getReference("m.txt"))))
        File(dir, "d.txt").writeText("on disk")
        assertEquals("on disk", IoUtil.toString(locator.getInputStream(File(dir, "d.txt").path)))
        // classpath: reads from the test classpath, where project.properties is expected to exist.
        assertEquals(true, locator.getInfo("classpath:/project.properties").exists())
        assertThrows<TransformException> { locator.getFileStore("nope:x") }
    }

    @Test
    fun `a readonly store reads its inner store and refuses every write, in sub-stores too`() {
        val mem = MemoryFileStore.getInstance("readonly-test")
        mem.getStore("sub").save("m.txt", InputStreamMessages.fromString("kept"))
        val locator = ResourceLocator(FileStoreSet().apply {
            register("mem", MemoryFileStore.FACTORY)
            register("readonly", ReadOnlyFileStore.FACTORY)
        })
        // readonly: wraps whatever store the rest of the reference names, here the memory store.
        val store = locator.getFileStore("readonly:" + mem.reference)
        assertEquals("kept", store.getStore("sub").read("m.txt"))
        assertThrows<FileStoreNotAllowedException> { store.save("x.txt", InputStreamMessages.fromString("x")) }
        assertThrows<FileStoreNotAllowedException> { store.getStore("sub").createNew("y.txt", InputStreamMessages.fromString("y")) }
        // Refusals also apply to sub-stores reached through the wrapper and to removing a store;
        // the inner store is checked afterwards to be unchanged.
        assertThrows<FileStoreNotAllowedException> { store.getStore("sub").remove() }
        assertEquals(listOf("m.txt"), mem.getStore("sub").listFiles().map { it.name })
        assertFalse(mem.exists("x.txt"))
    }
}
