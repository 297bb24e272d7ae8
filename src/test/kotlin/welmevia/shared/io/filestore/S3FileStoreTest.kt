/*
 * Exercises the S3 file store against buckets that LocalAws creates. It covers creating, reading,
 * listing and removing files, paged listing of more than 1000 keys, and S3Sync in both directions,
 * including folder-marker objects.
 */
package welmevia.shared.io.filestore

import com.amazonaws.services.s3.AmazonS3Client
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import welmevia.shared.aws.AwsKeyStore
import welmevia.shared.aws.LocalAws
import welmevia.shared.io.InputStreamMessages
import welmevia.shared.io.IoUtil
import welmevia.shared.io.S3Sync
import java.io.File

class S3FileStoreTest {
    private fun FileStore.read(name: String) = IoUtil.toString(getData(name).openInputStream())

    @Test
    fun `an S3 store writes, reads, lists page by page and deletes, missing and existing files fail`(@TempDir dir: File) {
        val (client, ref) = LocalAws.newBucket()
        // The factory gets a directory store under the test's temp dir and a key store that always
        // returns LocalAws.credentials.
        val factory = S3FileStoreFactory(DirFileStore(File(dir, "tmp")), AwsKeyStore { LocalAws.credentials })
        val store = factory.getFileStore(null, "$ref/data")
        store.createNew("a.txt", InputStreamMessages.fromString("alpha"))
        store.getStore("sub").getFile("b.txt").createNewTxt("beta")
        assertEquals("alpha", store.read("a.txt"))
        assertEquals("beta", store.getStore("sub").read("b.txt"))
        assertEquals(listOf("a.txt"), store.listFiles().map { it.name })
        // Store paths are keys inside the bucket, so the sub-store is listed as data/sub.
        assertEquals(listOf("data/sub"), store.listStores().map { it.path })

        assertThrows<FileStoreFileAlreadyExistException> { store.getFile("a.txt").createNew() }
        // getStorageType on a missing key throws, whereas getData on the same key returns a node
        // that reports not-exists.
        assertThrows<FileStoreFileNotFoundException> { (store as S3FileStore).getStorageType("missing.txt") }
        assertFalse(store.getData("missing.txt").exists())
        store.remove("a.txt")
        assertFalse(store.exists("a.txt"))

        (1..1001).toList().parallelStream().forEach { client.putObject(ref.bucketName, "many/f%04d".format(it), "x") }
        val many = factory.getS3FileStore("$ref/many/")
        // listOffset(null) gives a first page of 1000 keys, and its nextOffset fetches the rest,
        // here only f1001. list() gathers all 1001, and the reference works with or without a
        // trailing slash.
        val first = many.listOffset(null)
        assertEquals(1000, first.count())
        assertEquals(listOf("many/f1001"), many.listOffset(first.nextOffset).map { it.name })
        assertEquals(1001, factory.getS3FileStore("$ref/many").list().size)

        File(dir, "up/sub").mkdirs()
        File(dir, "up/a.txt").writeText("synced a")
        File(dir, "up/sub/b.txt").writeText("synced b")
        val syncBucket = LocalAws.uniqueName("sync")
        // Syncs the local folder to a new bucket name, then reads the copy back through an
        // s3:local@ reference, including the file in the subfolder.
        S3Sync(client as AmazonS3Client).sync(File(dir, "up").path, "s3://$syncBucket/copy/")
        val copy = factory.getS3FileStore("s3:local@$syncBucket/copy")
        assertEquals("synced a", copy.read("a.txt"))
        assertEquals("synced b", copy.read("sub/b.txt"))
        // The sub folder is expected to get its own marker object carrying posix-perm user
        // metadata.
        assertTrue(client.getObjectMetadata(syncBucket, "copy/sub/").userMetadata.containsKey("posix-perm"))
    }

    @Test
    fun `an S3 folder with its own folder marker syncs its contents, not a copy of itself`(@TempDir dir: File) {
        val client = LocalAws.newBucket().first as AmazonS3Client
        val bucket = LocalAws.uniqueName("sync")
        File(dir, "up/sub").mkdirs()
        File(dir, "up/sub/b.txt").writeText("synced b")
        S3Sync(client).sync(File(dir, "up").path, "s3://$bucket/copy/")
        // A marker for copy/ itself is added before syncing down, and the download must still put
        // sub/b.txt directly under down.
        client.putObject(bucket, "copy/", "")
        S3Sync(client).sync("s3://$bucket/copy/", File(dir, "down").path)
        assertEquals("synced b", File(dir, "down/sub/b.txt").readText())
    }
}
