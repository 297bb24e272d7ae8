/*
 * Starts JettyServer instances on free ports and checks their routing through plain HTTP calls.
 * The first test serves a handler, a fixed file, zip archives built on request and a download
 * proxy that forwards to a second server. The second test checks fallback to a shorter path
 * prefix, handler keys that include the HTTP method, mapping of errors to status codes, and a
 * server moving off a port that is already taken. Every server is shut down in a finally block.
 */
package welmevia.shared.jetty

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.mortbay.jetty.Request
import org.mortbay.jetty.Response
import welmevia.shared.http.CommonsHttpRequestFactory
import welmevia.shared.io.InputStreamMessages
import welmevia.shared.io.filestore.DirFileStore
import welmevia.shared.io.filestore.DirFileStoreFactory
import welmevia.shared.io.filestore.FileRef
import welmevia.shared.io.filestore.FileStoreSet
import welmevia.shared.io.filestore.ResourceLocator
import welmevia.shared.util.InstanceFactory
import java.io.File
import java.net.URL
import java.util.zip.ZipFile

class JettyServerTest {
    /**
     * Writes hello and the target path, and throws when a fail parameter is present so that error
     * mapping can be tested.
     */
    private val hello = object : JettyHandler {
        override fun handleJettyRequest(target: String, request: Request, response: Response) {
            if (request.getParameter("fail") != null) throw IllegalStateException("fail")
            response.writer.print("hello $target")
            // Marking the request handled tells Jetty the response is complete.
            request.isHandled = true
        }
    }

    @Test
    fun `serves a handler, a file, a zip archive and the download proxy`(@TempDir dir: File) {
        File(dir, "a.txt").writeText("AAA")
        File(dir, "b.txt").writeText("BBB")
        // The upstream server serves the document that the proxy below fetches.
        val upstream = startJetty { it.addFile("/proxy/doc", InputStreamMessages.fromString("upstream", "text/plain")) }
        val factory = CommonsHttpRequestFactory()
        val files = FileStoreSet().apply { register("file", DirFileStoreFactory()) }
        val server = startJetty {
            // A key of the form GET:/hello matches only GET requests on that path.
            it.addHandler("GET:/hello", hello)
            it.addFile("/file", InputStreamMessages.fromString("file body", "text/plain"))
            it.addHandler(ZipJettyHandler("/zip", InstanceFactory.newInstance(ResourceLocator(files))))
            // upstream.url is only the base, so the request path /proxy/doc reaches the upstream
            // file at the same path.
            it.addHandler("/proxy", DownloadProxyHandler(factory, upstream.url, null))
        }
        try {
            assertEquals(200 to "hello /hello", http("GET", "${server.url}/hello"))
            assertEquals(200 to "file body", http("GET", "${server.url}/file"))
            assertEquals(200 to "upstream", http("GET", "${server.url}/proxy/doc?df-filename=d.txt"))
            // The test expects the df-debug page to mention the filename d.txt from the proxied
            // request above.
            assertTrue(http("GET", "${server.url}/proxy?df-debug=1").second.contains("d.txt"))

            // Each archive is built once without precomputed sizes and once with them.
            for (computeSizes in listOf(false, true)) {
                val zip = ZipJettyHandler.ZipHandlerRequest(factory, "${server.url}/zip")
                zip.addFile("a.txt", FileRef(DirFileStore(dir.path), "a.txt"))
                zip.addFile("b.txt", FileRef(DirFileStore(dir.path), "b.txt"))
                val zipUrl = zip.generateUrl("both", computeSizes)
                // The whole archive, central directory included, arrives within the advertised length.
                val archive = File(dir, "both$computeSizes.zip").apply { writeBytes(URL(zipUrl).readBytes()) }
                // Entries are read back by name and compared with the two source files.
                val entries = ZipFile(archive).use { z -> z.entries().toList().associate { it.name to z.getInputStream(it).readBytes().decodeToString() } }
                assertEquals(mapOf("a.txt" to "AAA", "b.txt" to "BBB"), entries)
                // An archive is served once.
                assertEquals(404, http("GET", zipUrl).first)
            }
        } finally {
            server.shutdown()
            upstream.shutdown()
        }
    }

    @Test
    fun `request paths fall back to shorter prefixes, obey the method and map failures`() {
        val server = startJetty { it.addHandler("GET:/hello", hello) }
        // A second server asked for a taken port moves up and keeps its handlers.
        val moved = JettyServer(server.port).apply { addHandler("/hello", hello) }
        try {
            // With no handler for /hello/a/b, the GET:/hello handler answers, and the target keeps
            // the full path.
            assertEquals(200 to "hello /hello/a/b", http("GET", "${server.url}/hello/a/b"))
            val (status, help) = http("POST", "${server.url}/hello")
            assertEquals(400, status)
            // POST has no handler, so the answer is 400 with help text that names the missing key
            // and the registered keys.
            assertTrue(help.contains("No Handler found for \"POST:/hello\"") && help.contains("GET:/hello"))
            assertEquals(200, http("GET", "${server.url}/").first)
            // An exception thrown by a handler comes back as status 417.
            assertEquals(417, http("GET", "${server.url}/hello?fail=1").first)

            // The port the second server was given is taken, so the port it returns must be
            // higher.
            assertTrue(moved.startupFindUnusedPort() > server.port)
            assertEquals(200 to "hello /hello", http("GET", "${moved.url}/hello"))
        } finally {
            server.shutdown()
            moved.shutdown()
        }
    }
}
