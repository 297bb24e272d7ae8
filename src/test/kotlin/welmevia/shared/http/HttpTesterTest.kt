/*
 * Starts a local Jetty server whose /ping handler answers pong, then runs HttpTester.main against
 * it with stdout captured. It checks the printed runtime format, the status code and the message,
 * and looks for a line that is exactly ex:, with nothing after the label.
 */
package welmevia.shared.http

import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import welmevia.shared.jetty.JettySimpleHandler
import welmevia.shared.jetty.startJetty
import welmevia.shared.jetty.url
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class HttpTesterTest {
    @Test
    fun `main calls the local server and prints its timings`() {
        val server = startJetty { it.addSimpleHandler("/ping", JettySimpleHandler { _, _ -> "pong" }) }
        val out = ByteArrayOutputStream()
        val stdout = System.out
        // Stdout is swapped before main runs and restored in finally, so a failing call neither
        // leaves output redirected nor keeps the server running.
        System.setOut(PrintStream(out, true))
        try {
            HttpTester.main("${server.url}/ping", "5s")
        } finally {
            System.setOut(stdout)
            server.shutdown()
        }
        val text = out.toString()
        assertTrue(Regex("runtime:\\d+s\\.\\d{3}").containsMatchIn(text), text)
        assertTrue(text.contains("status code:200") && text.contains("message:pong") && "ex:" in text.lines(), text)
    }
}
