/*
 * Tests the HTTP request wrapper and the HTTP file store against an in-process HttpServer on a
 * free port. One server serves all tests and is started and stopped once. Its handlers echo the
 * query and a header, serve one file, answer 404 for other files, and fail two calls out of three.
 */
package welmevia.shared.http

import com.sun.net.httpserver.HttpServer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows
import welmevia.shared.io.IoUtil
import welmevia.shared.io.filestore.HttpFileStore
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.atomic.AtomicInteger

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CommonsHttpRequestTest {
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
    private val flaky = AtomicInteger()
    private val base get() = "http://localhost:${server.address.port}"

    /**
     * {q} becomes the decoded query and {h} the X-Test header; a HEAD reply sends length -1, which
     * means no body.
     */
    private fun reply(code: Int, body: String) = com.sun.net.httpserver.HttpHandler { ex ->
        val bytes = body.replace("{q}", URLDecoder.decode(ex.requestURI.rawQuery ?: "", "UTF-8"))
            .replace("{h}", ex.requestHeaders.getFirst("X-Test") ?: "").toByteArray()
        ex.sendResponseHeaders(code, if (ex.requestMethod == "HEAD") -1 else bytes.size.toLong())
        if (ex.requestMethod != "HEAD") ex.responseBody.write(bytes)
        ex.close()
    }

    @BeforeAll
    fun start() {
        server.createContext("/echo", reply(200, "{q}|{h}"))
        server.createContext("/files/a.txt", reply(200, "file a"))
        // The server matches the longest context prefix, so a.txt hits its own handler and any
        // other file gets 404.
        server.createContext("/files/", reply(404, "no"))
        // Only every third request succeeds: 503, 503, 200.
        server.createContext("/flaky") { ex -> reply(if (flaky.incrementAndGet() % 3 == 0) 200 else 503, "n=${flaky.get()}").handle(ex) }
        server.start()
    }

    @AfterAll
    fun stop() = server.stop(0)

    @Test
    fun `a GET through CommonsHttpRequestFactory sends parameters and headers`() {
        CommonsHttpRequestFactory().newRequest("$base/echo").use { request ->
            val response = request.addHeader("X-Test", "yes").doGet("q", "a b&c", "r", "2")
            assertTrue(response.isOk)
            // The space, the & and the second pair reach the server encoded, and decoding the
            // whole query here yields a b&c.
            assertEquals("q=a b&c&r=2|yes", response.messageAsString)
        }
    }

    @Test
    fun `server errors are retried, unless retries are off, and a refused connection is reported`() {
        flaky.set(0)
        // Retries carry the request past the two 503s, so the third call answers n=3.
        CommonsHttpRequestFactory().newRequest("$base/flaky").use { assertEquals("n=3", it.doGet().messageAsString) }
        flaky.set(0)
        CommonsHttpRequestFactory().newRequest("$base/flaky").use { assertEquals(503, it.disableRetries().doGet().responseCode) }
        // Opening and closing a socket yields a port with nothing listening.
        val closed = java.net.ServerSocket(0).use { it.localPort }
        assertThrows<HttpHostUnknownException> {
            CommonsHttpRequestFactory().newRequest("http://localhost:$closed/").disableRetries().doGet()
        }
    }

    @Test
    fun `an HTTP file store reads files and reports missing ones`() {
        val store = HttpFileStore(CommonsHttpRequestFactory(), "$base/files")
        assertTrue(store.exists("a.txt"))
        assertEquals("file a", IoUtil.toString(store.getData("a.txt").openInputStream()))
        // A 404 makes exists() return false.
        assertFalse(store.exists("b.txt"))
    }
}
