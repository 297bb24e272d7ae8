/*
 * Tests the KeyServerMain web page and KeyService against a local SimpleDB endpoint. The companion
 * starts that endpoint once for the class and points AwsSimpleDb at it through a system property.
 * open adds Basic authorization from a key pair, and get retries while the server, started on a
 * daemon thread, comes up. The first test creates and lists key sets over HTTP and checks that
 * wrong or missing credentials get 401; the second checks that two services sharing a store agree
 * on keys and hashes.
 */
package welmevia.shared.keyserver

import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import standin.simpledb.SimpleDbStandIn
import welmevia.shared.aws.AwsSimpleDb
import welmevia.shared.http.CommonsHttpRequestFactory
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.util.Base64

class KeyServerMainTest {
    companion object {
        private val standIn = SimpleDbStandIn("AKID", "SECRET")

        @BeforeAll @JvmStatic fun start() {
            // start(0) returns the port actually bound, which goes into the endpoint URL.
            System.setProperty(AwsSimpleDb.ENDPOINT_PROPERTY, "http://localhost:${standIn.start(0)}/")
        }

        @AfterAll @JvmStatic fun stop() = standIn.stop()
    }

    /**
     * user is "key:secret" text, Base64-encoded into a Basic authorization header.
     */
    private fun open(url: String, user: String = "AKID:SECRET") = (URL(url).openConnection() as HttpURLConnection)
        .apply { setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.toByteArray())) }

    private fun get(url: String): String {
        // Up to 100 attempts with 100 ms pauses, about ten seconds; one last attempt after that
        // lets its IOException propagate.
        repeat(100) {
            try { return open(url).inputStream.reader().readText() } catch (e: java.io.IOException) { Thread.sleep(100) }
        }
        return open(url).inputStream.reader().readText()
    }

    @Test
    fun `the page creates, lists and reads key sets`() {
        // Binding port 0 and closing the socket gives a port that was free a moment ago.
        val port = ServerSocket(0).use { it.localPort }
        Thread { KeyServerMain.main("-p", "$port", "-d", "keys", "AKID", "SECRET") }.apply { isDaemon = true }.start()
        val base = "http://localhost:$port"
        // A 1h cycle with a 4h expiry gives four keys, each 10 characters long, as the checks
        // below expect.
        assertEquals("KeySet(login)", get("$base/x?usage=login&cycle=1h&expire=4h&keylen=10").trim())
        assertEquals("<a href=\"login\">login</a><br/>", get("$base/").trim())
        // The first line is dropped as a header, and blank lines are skipped.
        val keys = get("$base/login").lines().drop(1).filter { it.isNotBlank() }
        assertEquals(4, keys.size)
        assertTrue(keys.all { Regex("[a-z0-9]{10}<br/>").matches(it) }, keys.toString())
        // Without the store's key pair, nothing is shown or created.
        assertEquals(401, open("$base/login", "AKID:guess").responseCode)
        // This request has no Authorization header at all.
        assertEquals(401, (URL("$base/x?usage=other&cycle=1h&expire=4h").openConnection() as HttpURLConnection).responseCode)
        // The listing still shows only login, so the refused request created no key set.
        assertEquals("<a href=\"login\">login</a><br/>", get("$base/").trim())
    }

    @Test
    fun `a second service finds the stored key set and validates hashes made by the first`() {
        val first = KeyService(CommonsHttpRequestFactory(), "AKID", "SECRET", "shared")
        val second = KeyService(CommonsHttpRequestFactory(), "AKID", "SECRET", "shared")
        // The spec text uses the same usage;cycle;expire;length format that KeySet.fromStringSpec
        // reads.
        val hash = first.hash("session;1h;4h;12", "user-7")
        assertEquals(first.get("session").keys, second.getOrCreate(KeySet.fromStringSpec("session;1h;4h;12")).keys)
        assertTrue(second.validate("session;1h;4h;12", "user-7", hash))
        assertEquals(false, second.validate("session;1h;4h;12", "user-8", hash))
    }
}
