/*
 * Writes and reads files over SFTP, first through a plain store and then through a keep-alive
 * store made from it. It checks that both stores see the same files and that missing paths report
 * not-exists.
 */
package welmevia.shared.io.filestore

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import welmevia.shared.aws.LocalAws
import welmevia.shared.io.IoUtil

/** Runs against the sshd of .ci/services/sshd.sh; the setting sftp.host overrides its address. */
class SftpFileStoreTest {
    /**
     * The host spec comes from the sftp.host property, else from SFTP_HOST, else from a local
     * default.
     */
    private val host = System.getProperty("sftp.host") ?: System.getenv("SFTP_HOST") ?: "sftptest/sftptest@localhost:2222"

    private fun FileStore.read(name: String) = IoUtil.toString(getData(name).openInputStream())

    @Test
    fun `SFTP stores, plain and keep-alive, write and read files`() {
        // A unique folder per run keeps files from earlier runs out of the listings.
        val store = SftpFileStore.FACTORY.getFileStore(null, "sftp:$host/" + LocalAws.uniqueName("files")) as SftpFileStore
        store.getFile("dir/a.txt").createNewTxt("over sftp")
        assertEquals("over sftp", store.read("dir/a.txt"))
        // list() shows only top-level entries, here the dir folder holding a.txt.
        assertEquals(listOf("dir"), store.list().map { it.name })
        assertFalse(store.getData("dir/missing.txt").exists())
        assertEquals(store.getFile("dir/a.txt").reference, store.getData("dir/a.txt").reference)
        // getNode on a missing path still gives a file node, which reports not-exists.
        assertFalse((store.getNode("dir/new.txt") as FileRef).exists())

        // use closes the keep-alive store; what it wrote stays visible to the plain store
        // afterwards.
        store.createKeepAlive().use { kept ->
            kept.getFile("b.txt").createNewTxt("kept alive")
            assertEquals("kept alive", kept.read("b.txt"))
            assertEquals("over sftp", kept.read("dir/a.txt"))
        }
        assertEquals(setOf("dir", "b.txt"), store.list().map { it.name }.toSet())
    }
}
