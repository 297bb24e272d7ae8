package welmevia.downloader.status

import com.github.zafarkhaja.semver.Version
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.download.StatusStandIn
import welmevia.downloader.Platform
import java.io.File
import java.net.ServerSocket
import java.text.SimpleDateFormat

/** Status file fetch, showIf conditions, alert choice and confirmation, against the status stand-in. */
class StatusTest {
    @TempDir
    lateinit var dir: File

    /**
     * The build metadata does not affect comparisons: the version < 1.2.0 HALT is skipped and
     * version <= 1.2.0 passes.
     */
    private val criteria = Criteria(SimpleDateFormat("yyyy-MM-dd").parse("2025-06-01"), Version.valueOf("1.2.0+abcdef0"), Platform.LIN)

    private fun alert(severity: String, message: String, vararg showIf: String) =
        """{"message": "$message", "link": "https://vendor.example/s", "severity": "$severity", "showIf": [${showIf.joinToString(",")}]}"""

    @Test
    fun `loader picks the first matching HALT, else WARN alert, and remembers a confirmation per message`() {
        val statusFile = File(dir, "status.json")
        val port = ServerSocket(0).use { it.localPort }
        StatusStandIn.main(arrayOf("$port", statusFile.path))
        // Each fetch rewrites the served file and builds a new loader on the same folder, so only
        // that folder carries confirmations from one fetch to the next.
        fun fetch(vararg alerts: String): StatusLoader {
            statusFile.writeText("""{"splash": {"message": "Hello", "link": "https://vendor.example"}, "alerts": [${alerts.joinToString(",")}]}""")
            return StatusLoader("http://localhost:$port/status", criteria, dir).apply { load(); waitUntilLoaded() }
        }

        // Every condition holds for the criteria, including platform == l against LIN, and the
        // lowercase severity warn is read as WARN.
        val warn = alert("warn", "Heads up", "\"version >= 1.2.0\"", "\"date < 2025-07-01\"", "\"platform == l\"", "true")
        var status = fetch(alert("INFO", "Info"), alert("HALT", "Halt on mac", "\"platform == mac\""),
            alert("HALT", "Halt for old", "\"version < 1.2.0\""), warn, alert("WARN", "Never", "false"))
        assertEquals(Splash("Hello", "https://vendor.example"), status.splash)
        // Neither HALT matches (mac platform, older version) and INFO is not picked, so the first
        // matching WARN wins over the later Never.
        assertEquals("Heads up", status.alert!!.message)
        assertEquals(Severity.WARN, status.alert!!.severity)
        assertFalse(status.userConfirmed)
        status.userConfirmed = true
        assertTrue(fetch(warn).userConfirmed)
        // Confirmation is kept per message text, so a changed message asks again.
        assertFalse(fetch(alert("WARN", "Changed text")).userConfirmed)

        status = fetch(warn, alert("HALT", "Stop", "\"date >= 2025-06-01\"", "\"version != 2.0.0\""))
        // A matching HALT is chosen even though the WARN comes first in the list.
        assertEquals("Stop", status.alert!!.message)

        // A bad status file leaves the status empty but loaded.
        status = fetch("""{"message": "no severity"}""")
        // The splash from the same file is dropped too, not only the broken alert.
        assertNull(status.splash)
        assertNull(status.alert)
    }

    @Test
    fun `showIf conditions compare the criteria on the left`() {
        // True when the single INFO alert survives filtering against the criteria.
        fun passes(condition: String) =
            StatusParser.fromJson("""{"splash": {"message": "", "link": ""}, "alerts": [${alert("INFO", "m", condition)}]}""".reader())
                .alerts.filter(criteria).count == 1
        assertTrue(passes("\"version > 1.1.9\""))
        assertTrue(passes("\"version <= 1.2.0\""))
        // <> and a single = are accepted as operators: both give false here instead of throwing,
        // unlike ~ below.
        assertFalse(passes("\"version <> 1.2.0\""))
        assertTrue(passes("\"date > 2025-05-31\""))
        assertFalse(passes("\"date = 2025-06-02\""))
        assertTrue(passes("\"platform == lin\""))
        assertFalse(passes("\"platform == windows\""))
        // An unknown operator or key throws instead of just failing the condition.
        assertThrows(Exception::class.java) { passes("\"version ~ 1.0.0\"") }
        assertThrows(Exception::class.java) { passes("\"size > 3\"") }
    }
}
