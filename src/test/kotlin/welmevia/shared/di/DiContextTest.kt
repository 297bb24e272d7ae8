/*
 * Tests the dependency-injection context: singleton and request scopes, parent contexts,
 * configuration sets exposed as keyed values, conversion of those values through a transform
 * context, and lifecycle handlers. Factories increment a shared counter, so each test can tell how
 * many instances were built. Sessions are closed with use once their values are resolved.
 */
package welmevia.shared.di

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import welmevia.shared.config.MutableConfigSet
import welmevia.shared.transform.TransformDiContext
import welmevia.shared.util.TimeDelta

class DiContextTest {
    class Service(val n: Int)
    class Client(val service: Service)

    /**
     * Each built Service gets the next counter value, and the caller's array records how many were
     * built.
     */
    private fun factory(counter: IntArray) = object : DiFactory<Service>() {
        override fun newInstance(session: DiSession) = Service(++counter[0])
    }

    @Test
    fun `a registered singleton resolves once across sessions and a missing key fails`() {
        val built = intArrayOf(0)
        val context = MutableDiContext(DiContextTest::class.java, "singleton")
        context.registerSingleton(Service::class.java, factory(built))
        // The session resolves the singleton, and get(null, ...) outside any session is expected
        // to return the same instance after a single build.
        val first = context.newSession("a").use { it.getInstance(Service::class.java) }
        val second = context.get(null, Service::class.java)
        assertSame(first, second)
        assertEquals(1, built[0])
        // get throws for an unknown key, while tryInstance returns null.
        assertThrows<DiNotFoundException> { context.get("missing", Service::class.java) }
        context.newSession("b").use { assertNull(it.tryInstance("missing", Service::class.java)) }
    }

    @Test
    fun `request scope builds once per session, dependencies resolve through nested contexts and config`() {
        val built = intArrayOf(0)
        val base = MutableDiContext(DiContextTest::class.java, "base")
        base.registerRequest(Service::class.java, factory(built))
        // base is passed as a parent, so app resolves Service through it.
        val app = MutableDiContext(DiContextTest::class.java, "app", base)
        app.registerRequest(Client::class.java, object : DiFactory<Client>() {
            // The Client factory resolves its Service through the same session, so both share the
            // request scope.
            override fun newInstance(session: DiSession) = Client(session.getInstance(Service::class.java))
        })
        // dependOn makes each config key resolvable as a String under its own name.
        app.dependOn(MutableConfigSet().apply { set("db.url", "jdbc:x") })
        val first = app.newSession("s").use { session ->
            val client = session.getInstance(Client::class.java)
            // within one session a request-scoped instance is built once
            assertSame(client, session.getInstance(Client::class.java))
            assertEquals("jdbc:x", session.getInstance("db.url", String::class.java))
            client
        }
        // A get outside the session starts a new request, so a second Client and a second Service
        // are built and built reaches 2.
        assertNotSame(first.service, app.get(null, Client::class.java).service)
        assertEquals(2, built[0])
    }

    @Test
    fun `a keyed value of another type converts through the transform context, and without one is not found`() {
        // TransformDiContext as a parent provides the converters from the config strings.
        val withTransforms = MutableDiContext(DiContextTest::class.java, "convert", TransformDiContext.build("test"))
        withTransforms.dependOn(MutableConfigSet().apply { set("delay", "2h"); set("port", "8080") })
        // 2h becomes two hours as a TimeDelta and 8080 becomes an Integer; Integer::class.java is
        // the boxed Java type.
        assertEquals(TimeDelta.hours(2), withTransforms.get("delay", TimeDelta::class.java))
        assertEquals(8080, withTransforms.get("port", Integer::class.java))
        val plain = MutableDiContext(DiContextTest::class.java, "plain").apply { registerInstance("port", "8080") }
        // Without a transform context, a String registered under port is not handed out as an
        // Integer.
        assertThrows<DiNotFoundException> { plain.get("port", Integer::class.java) }
    }

    @Test
    fun `config given as a set is still found after the context shuts down and starts again`() {
        val context = MutableDiContext(DiContextTest::class.java, "restart")
        context.dependOn(MutableConfigSet().apply { set("db.url", "jdbc:x") })
        assertEquals("jdbc:x", context.get("db.url", String::class.java))
        // The config set given to dependOn must still be present after shutdown and startup.
        context.shutdown()
        context.startup()
        assertEquals("jdbc:x", context.get("db.url", String::class.java))
    }

    @Test
    fun `a commit handler is not run when the context shuts down, a shutdown handler is`() {
        val seen = mutableListOf<DiEventHandler.DiAction>()
        val context = MutableDiContext(DiContextTest::class.java, "events")
        context.registerSingleton(Service::class.java, factory(intArrayOf(0)))
            .onCommit { _, _, action -> seen += action }
            .onShutdown { _, _, action -> seen += action }
        context.startup()
        context.shutdown()
        assertEquals(listOf(DiEventHandler.DiAction.SHUTDOWN), seen)
    }
}
