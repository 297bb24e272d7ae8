/*
 * Serves FailedLoginsManagerRemote and four debug endpoints through RmiServlet in Jetty, and calls
 * them through an RmiClient proxy. The proxy is built on the same RmiContext, so client and server
 * share one serialization manager and one table of exception codes. The PER_CLASS lifecycle lets
 * the field initializers start the server once, and stop() shuts it down after all tests. The
 * tests cover the proxy round trip, server exceptions rebuilt as their own class, status codes for
 * unmatched requests and for exception types, collection deserialization, the request hash, and
 * the connect timeout reaching each HTTP request.
 */
package welmevia.shared.rmi

import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows
import org.mortbay.jetty.servlet.Context
import org.mortbay.jetty.servlet.ServletHolder
import welmevia.authentication.FailedLogin
import welmevia.authentication.FailedLoginsManagerRemote
import welmevia.shared.http.CommonsHttpRequest
import welmevia.shared.http.CommonsHttpRequestFactory
import welmevia.shared.io.filestore.DirFileStore
import welmevia.shared.jetty.http
import welmevia.shared.jetty.startJetty
import welmevia.shared.jetty.url
import welmevia.shared.rmi.client.RmiClient
import welmevia.shared.rmi.server.RmiDebugDiskFree
import welmevia.shared.rmi.server.RmiDebugThreadDump
import welmevia.shared.rmi.server.RmiDebugUptime
import welmevia.shared.rmi.server.RmiDebugVersion
import welmevia.shared.rmi.server.RmiServlet
import welmevia.shared.rmi.server.RmiServletRouter
import welmevia.shared.serialization.old.SerializationManager
import welmevia.shared.serialization.old.StandardSerializers
import welmevia.shared.transform.TransformDiContext
import welmevia.shared.util.InstanceFactory
import welmevia.shared.util.IpAddress
import welmevia.shared.util.TimeDelta
import java.io.FileNotFoundException
import java.net.SocketException
import java.util.Date
import java.util.TreeSet

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RmiServletTest {
    /** The interface's NULL implementation, keeping added failures and failing on chosen credentials. */
    class Recording : FailedLoginsManagerRemote by FailedLoginsManagerRemote.NULL {
        /**
         * With one test instance per class, failures added in one test are still here for the
         * next.
         */
        val failures = mutableListOf<FailedLogin>()
        override fun addFailure(failedLogin: FailedLogin) {
            // The "busy" credential raises a recoverable exception, and "bad" in getFailures
            // raises an invalid-request one, so both exception paths can be tested.
            if (failedLogin.credential == "busy") throw RmiRecoverableServerException("busy")
            failures.add(failedLogin)
        }
        override fun getFailures(credential: String): Map<String, List<FailedLogin>> {
            if (credential == "bad") throw RmiInvalidRequestException("bad credential")
            return mapOf(credential to failures.filter { it.credential == credential })
        }
    }

    /**
     * Standard serializers are added to the manager before any call is serialized.
     */
    private val context = RmiContext(
        SerializationManager(TransformDiContext.LOCATOR).also { StandardSerializers.addStandardSerializer(it) },
        CommonsHttpRequestFactory(), DirFileStore.getTempFileStore())
    /**
     * The router pairs the remote interface with the Recording implementation and registers each
     * debug class; the servlet hands out this same router for any servlet path.
     */
    private val router = RmiServletRouter(context).apply {
        addInterface(FailedLoginsManagerRemote::class.java, Recording())
        listOf(RmiDebugVersion(), RmiDebugUptime(), RmiDebugDiskFree(), RmiDebugThreadDump()).forEach { addInterface(it) }
    }
    private val servlet = object : RmiServlet() {
        override fun getContextFactory(servletPath: String) = InstanceFactory.newInstance(router)
    }
    private val server = startJetty {
        // The servlet context matches every path under /rmi and is started before Jetty adds it as
        // a handler.
        val servletContext = Context(null, "/rmi").apply { addServlet(ServletHolder(servlet), "/*"); start() }
        it.addHandler("/rmi", servletContext)
    }
    /**
     * The proxy targets the servlet's base URL, and each method call becomes an HTTP request to
     * it.
     */
    private val remote = RmiClient.newClient(context, FailedLoginsManagerRemote::class.java).getProxy("${server.url}/rmi")

    @AfterAll
    fun stop() = server.shutdown()

    @Test
    fun `a client proxy calls every method of the remote interface over HTTP`() {
        // A fixed Date lets the timestamp be compared exactly after serialization both ways.
        val stamp = Date(1_600_000_000_000)
        remote.addFailure(FailedLogin.getInstance("ann", "h4sh", IpAddress("10.0.0.7"), stamp, "wrong password"))
        val back = remote.getFailures("ann").getValue("ann").single()
        assertEquals(listOf("ann", "h4sh", "10.0.0.7", stamp, "wrong password"),
            listOf(back.credential, back.hashedPassword, back.ipAddress.toString(), back.timestamp, back.description))
        // These calls reach the NULL implementation, giving empty maps, empty lists and false.
        assertEquals(emptyMap<String, Any>(), remote.getFailures())
        assertEquals(emptyMap<String, Any>(), remote.getFailuresByPattern("a*"))
        remote.clearFailures("ann")
        assertEquals(emptyList<String>(), remote.getBlocked())
        assertEquals(emptyList<String>(), remote.getBlocked("a*"))
        assertFalse(remote.isBlocked("ann"))

        // The server's exception comes back as the same class, through the recoverable/fatal status.
        val recoverable = assertThrows<RmiRecoverableServerException> {
            // This overload takes no Date.
            remote.addFailure(FailedLogin.getInstance("busy", "h", IpAddress("10.0.0.7"), "x"))
        }
        assertEquals("busy", recoverable.message)
        val fatal = assertThrows<RmiInvalidRequestException> { remote.getFailures("bad") }
        assertEquals("bad credential", fatal.message)
    }

    @Test
    fun `the debug endpoints answer`() {
        // Each name is a path under .debug, answered by the debug class of the same kind that the
        // router holds.
        for (name in listOf("version", "uptime", "diskfree", "threads")) {
            val (status, body) = http("GET", "${server.url}/rmi/.debug/$name")
            assertEquals(200, status, name)
            assertTrue(body.isNotBlank(), name)
        }
    }

    @Test
    fun `unmatched requests and exception types map to status codes`() {
        // An unmatched path gets 400, and the body repeats the path.
        assertEquals(400 to "HttpCode(400): No handler for request: /nothing", http("GET", "${server.url}/rmi/nothing"))
        // A template matches only its own method, and a path only at a "/" after its literal part.
        assertEquals(400, http("DELETE", "${server.url}/rmi/failures").first)
        assertEquals(400, http("GET", "${server.url}/rmi/failuresann").first)
        // Each type takes the code of its nearest registered superclass.
        assertTrue(context.getExceptionHandler(FileNotFoundException::class.java).toString().endsWith(" 404)"))
        assertTrue(context.getExceptionHandler(SocketException::class.java).toString().endsWith("(IOException 512)"))
        assertTrue(context.getExceptionHandler(RmiSecurityException::class.java).toString().endsWith("(RmiInvalidRequestException 400)"))
    }

    @Test
    fun `a list or set deserialized as its concrete type comes back as that type`() {
        val manager = context.serializationManager
        // The serialized string is read back as the concrete ArrayList class.
        val list = manager.deserialize(manager.serialize(arrayListOf("a", "b")).string, ArrayList::class.java)
        assertEquals(listOf("a", "b"), list)
        // A TreeSet comes back sorted, so its list form is in key order whatever the insertion
        // order.
        val set = manager.deserialize(manager.serialize(sortedSetOf("b", "a")).string, TreeSet::class.java)
        assertEquals(listOf("a", "b"), set.toList())
    }

    @Test
    fun `the request hash changes when text moves from one parameter to the next`() {
        // Both maps join to the same text "xyz", so the hash must mark where each value ends for
        // the two results to differ.
        assertNotEquals(RmiSecureToken.generateHash(mapOf("a" to "xy", "b" to "z")).toString(),
            RmiSecureToken.generateHash(mapOf("a" to "x", "b" to "yz")).toString())
    }

    @Test
    fun `a connect timeout set on the client is the one its calls use`() {
        val timeouts = mutableListOf<TimeDelta>()
        // This factory subclass records every non-null connect timeout set on the requests it
        // makes.
        val factory = object : CommonsHttpRequestFactory() {
            override fun newRequest(url: String) = object : CommonsHttpRequest(url) {
                override fun setTimeoutConnecting(timeout: TimeDelta?) =
                    super.setTimeoutConnecting(timeout).also { if (timeout != null) timeouts += timeout }
            }
        }
        val timed = RmiContext(context.serializationManager, factory, DirFileStore.getTempFileStore())
        // isBlocked makes a real call, so a request is built with the timeout the client was
        // given.
        RmiClient.newClient(timed, FailedLoginsManagerRemote::class.java).setTimeoutConnecting(TimeDelta.mills(200))
            .getProxy("${server.url}/rmi").isBlocked("ann")
        // The last recorded value belongs to that call.
        assertEquals(TimeDelta.mills(200), timeouts.last())
    }
}
