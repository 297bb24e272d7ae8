package welmevia.downloader.dl

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.download.DownloadStandIn
import welmevia.downloader.DownloaderException
import welmevia.downloader.util.BlockingVar
import welmevia.downloader.util.ObservableCalc
import welmevia.downloader.util.Path
import welmevia.downloader.util.addParameter
import welmevia.shared.kotlin.extensions.ObservableValue
import java.io.File
import java.net.ServerSocket
import java.net.URL
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger

/** The download path of the program against the download stand-in, started here on plain http. */
class DownloadTest {
    companion object {
        private val port = ServerSocket(0).use { it.localPort }
        private val base = "http://localhost:$port"

        @JvmStatic
        @BeforeAll
        fun serve() {
            val root = Files.createTempDirectory("serve").toFile()
            // Writes one served file, creating its parent folders; each data file's content is
            // "file " plus its path under files/, e.g. "file d.txt".
            fun put(path: String, text: String) = File(root, path).apply { parentFile.mkdirs() }.writeText(text)
            listOf("a.txt", "b.txt", "c.txt", "d.txt", "glacier/e.raw").forEach { put("files/$it", "file $it") }
            // The manifests hold the literal text ${base}, as ${'$'} keeps Kotlin from
            // substituting it. demo.json covers a name with spaces, nested folders, a name
            // starting ../../, a file under glacier, a file that is not served, and a nextUrl
            // page.
            put("demo.json", """{"name": " demo ", "items": [
                {"name": "a.txt", "url": "${'$'}{base}/files/a.txt"},
                {"name": "setup-1", "items": [{"name": "b.txt", "url": "${'$'}{base}/files/b.txt"},
                  {"name": "raw", "items": [{"name": "../../c.txt", "url": "${'$'}{base}/files/c.txt"}]}]},
                {"name": "e.raw", "url": "${'$'}{base}/files/glacier/e.raw"},
                {"name": "gone.txt", "url": "${'$'}{base}/files/gone.txt"},
                {"nextUrl": "${'$'}{base}/demo-2.json"}]}""")
            // Its nextUrl is a go/im short link, not a json URL, so the page reached must be
            // resolved first.
            put("one.json", """{"name": "one", "items": [{"name": "a.txt", "url": "${'$'}{base}/files/a.txt"}, {"nextUrl": "${'$'}{base}/go/im/demo-2"}]}""")
            put("demo-2.json", """{"name": "demo", "items": [{"name": "setup-2", "items": [{"name": "d.txt", "url": "${'$'}{base}/files/d.txt"}]}]}""")
            // Two signed URLs with Expires=1 and a declared totalFileCount of 2; the last test
            // expects both to fail as expired.
            put("old.json", """{"name": "old", "totalFileCount": 2, "items": [
                {"name": "a.txt", "url": "${'$'}{base}/files/a.txt?Expires=1"}, {"name": "b.txt", "url": "${'$'}{base}/files/b.txt?Expires=1"}]}""")
            DownloadStandIn.main(arrayOf("$port", root.path))
        }
    }

    @TempDir
    lateinit var dir: File

    /**
     * Paths of all files under folder, relative to the temp dir and sorted, so lists compare
     * whatever the walk order.
     */
    private fun files(folder: File) = folder.walk().filter { it.isFile }.map { it.relativeTo(dir).path }.sorted().toList()

    @Test
    fun `manifest lookup and parsing - key and json URLs, nested folders, names kept inside their folder, nextUrl`() {
        assertEquals(URL("https://host.example/x/demo.json"), dereferenceUrl("dfsdown:host.example/x/demo.json "))
        val url = dereferenceUrl("$base/pub?key=demo&from=mail")
        assertEquals(URL("$base/demo.json"), url)
        // Fetching a manifest from another host is refused with DownloaderException.
        assertThrows(DownloaderException::class.java) { ManifestFile.download(URL("https://vendor.example.com/a.json"), 1, dir) }
        // The batch number joins a signed URL's query without decoding what the signature encodes.
        assertEquals("$base/demo.json?sig=a%2Bb%26c&batchNumber=2", URL("$base/demo.json?sig=a%2Bb%26c").addParameter("batchNumber", "2").toString())

        val manifest = ManifestFile.download(url, 1, dir)
        assertEquals(" demo ", manifest.validateAndExtractName())
        // -1 stands for a manifest without totalFileCount.
        assertEquals(-1, manifest.extractTotalFileCount())
        // Parsing with and without setups gives the same second path and the same nextUrl; the
        // callback hands back each target file unchanged.
        for (setups in listOf(true, false)) {
            val paths = mutableListOf<Path>()
            manifest.parse(dir, File(dir, "demo"), setups) { path, file, _ -> paths += path; file }
            assertEquals(Path(Path(Path("demo"), "setup-1"), "b.txt"), paths[1])
            assertEquals("$base/demo-2.json", manifest.nextUrl)
        }
        // Only folders inside demo exist, so the ../../c.txt name did not climb out, and there is
        // no setup-2 because parse does not follow nextUrl.
        assertEquals(listOf("demo", "demo/setup-1", "demo/setup-1/raw"), dir.walk().filter { it.isDirectory && it != dir }.map { it.relativeTo(dir).path }.sorted().toList())
    }

    /**
     * Wires one download session; paused starts true, so the workers wait until parsing has queued
     * every item.
     */
    private class Run(dir: File, name: String, threads: Int = 3) {
        val paused = BlockingVar(true)
        val context = DownloadContext(dir, ObservableValue(dir), ObservableValue(name), ObservableValue(true))
        val tracker = DownloadTracker(paused)
        val queue = DownloadQueue(context, tracker, paused)
        val workers = List(threads) { DownloadWorker("w$it", queue, tracker).start() }

        fun run(url: URL, expected: Int) {
            val manifest = queue.downloadInitialUrl(url)
            tracker.setFileCountFromManifest(manifest.extractTotalFileCount())
            queue.parseJson(manifest)
            paused.value = false
            val end = System.currentTimeMillis() + 20000
            // Polls up to 20 s for completedCount, which counts failed items too: for demo, 4
            // written plus 2 failed make 6.
            while (tracker.completedCount.value < expected && System.currentTimeMillis() < end) Thread.sleep(50)
            // Workers are shut down whether or not the count was reached, so the assertions read a
            // stopped session.
            workers.forEach { it.shutdown() }
        }
    }

    @Test
    fun `workers fetch every file across the nextUrl page, cold storage fails at once, other errors after three tries`() {
        val run = Run(dir, "demo")
        // The short link resolves to demo.json, and its 6 items span both pages.
        run.run(dereferenceUrl("$base/go/im/demo"), 6)
        assertEquals(listOf("demo/a.txt", "demo/setup-1/b.txt", "demo/setup-1/raw/c.txt", "demo/setup-2/d.txt"), files(dir).filter { !it.endsWith(".json") })
        assertEquals("file d.txt", File(dir, "demo/setup-2/d.txt").readText())
        assertEquals(6, run.tracker.totalItemCount.value)
        val failed = run.tracker.toFailedList().associate { it.file.name to it }
        assertEquals(setOf("e.raw", "gone.txt"), failed.keys)
        assertTrue(failed["e.raw"]!!.lastEx is FileNotActive)
        assertEquals(1, failed["e.raw"]!!.attempts)
        // Cold storage fails on its first attempt; the missing file uses all three.
        assertEquals(3, failed["gone.txt"]!!.attempts)
        assertTrue(run.queue.isLastUrl.value)
        assertFalse(run.tracker.sessionFatal.value)

        // Asked again, a failed item gets three more tries; a new path to the same file gets a new name.
        val again = run.tracker.toItem(failed["gone.txt"]!!.path, failed["gone.txt"]!!.file, URL("$base/files/a.txt"))
        assertEquals(null, again.success)
        // 6 is the 3 attempts already used plus 3 new, and success is back to null.
        assertEquals(6, again.maxAttempts)
        // demo/a.txt already exists, so the new item is renamed a-2.txt instead of reusing the
        // name.
        assertEquals("a-2.txt", run.tracker.toItem(Path("other"), File(dir, "demo/a.txt"), URL("$base/x")).file.name)
    }

    @Test
    fun `with one worker the run is done only once every taken file is written`() {
        val run = Run(dir, "demo", 1)
        val completedAtDone = AtomicInteger(-1)
        // DownloadSession's done rule: the queue drained at its last URL and no worker busy.
        ObservableCalc(run.queue.isEmpty, run.queue.isLastUrl, run.workers[0].working) {
            run.queue.isEmpty.value && run.queue.isLastUrl.value && !run.workers[0].working.value
        }.onChange { _, done -> if (done) completedAtDone.compareAndSet(-1, run.tracker.completedCount.value) }
        run.run(dereferenceUrl("$base/go/im/demo"), 6)
        val end = System.currentTimeMillis() + 5000
        // Done may turn true after run returns, so wait up to 5 s more for it.
        while (completedAtDone.get() < 0 && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals(6, completedAtDone.get())
    }

    @Test
    fun `a page taken at once by a waiting worker, as on Retry, still loads its next page`() {
        val run = Run(dir, "one", 1)
        run.paused.value = false
        Thread.sleep(200)  // the worker now waits in take, as idle workers do when a run ends
        // The page reached through one.json's short link still puts d.txt under the one folder.
        run.run(URL("$base/one.json"), 2)
        assertEquals(listOf("one/a.txt", "one/setup-2/d.txt"), files(dir).filter { !it.endsWith(".json") })
        assertTrue(run.queue.isLastUrl.value)
    }

    @Test
    fun `an expired URL stops the session`() {
        val run = Run(dir, "old", 1)
        // Expecting 2 ends the wait because each expired item is completed after its single failed
        // attempt.
        run.run(URL("$base/old.json"), 2)
        assertTrue(run.tracker.sessionFatal.value)
        assertEquals(2, run.tracker.failedCount.value)
        assertTrue(run.tracker.toFailedList().all { it.lastEx is URLExpired && it.attempts == 1 })
        // Nothing is written under old.
        assertEquals(listOf<String>(), files(File(dir, "old")))
    }
}
