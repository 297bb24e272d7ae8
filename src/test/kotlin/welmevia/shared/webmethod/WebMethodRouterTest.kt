/*
 * Starts one Jetty server with two WebMethodRouter instances: one under /gson with
 * GsonWmConverter, one under /tr with TransformerWmConverter. Both scan the
 * welmevia.shared.webmethod package and have no factory sources. The "user" auth name is a chain
 * of ALLOW_ALL and a handler that requires an X-User header, while "admin" admits no one. The
 * tests call SampleWm over HTTP and compare status and body, including the JSON error bodies and
 * the generated help page. PER_CLASS lets one server serve every test and be shut down from a
 * non-static AfterAll method.
 */
package welmevia.shared.webmethod

import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import welmevia.shared.jetty.http
import welmevia.shared.jetty.startJetty
import welmevia.shared.jetty.url
import welmevia.shared.transform.TransformDiContext
import welmevia.shared.util.FactorySource
import welmevia.shared.util.FactorySourceSet
import java.io.IOException
import javax.servlet.http.HttpServletRequest

/** Web methods found by the router under the path "sample" (class name + "Wm"). */
@WmClass
class SampleWm {
    /**
     * WmParams gives the names, in order, under which hello's parameters are read from the query
     * or from the JSON body.
     */
    @WmAuth("user") @WmParams("name,count")
    fun hello(name: String, count: Int) = "hello $name x$count"

    /**
     * id comes from the path segment id(7) placed before the class path, and factor comes from the
     * query, so factor=3 returns 21.
     */
    @WmAuth("user")
    fun scaled(@WmPathParam("id") id: Long, @WmParam("factor") factor: Int) = id * factor

    @WmAuth("user") @WmHelp("says who is calling")
    fun whoami(@WmAuthActor actor: Any?) = "$actor"

    @WmAuth("admin")
    fun secret() = "secret"

    /**
     * Each kind throws a different exception, and the status test maps them:
     * IllegalArgumentException to 400, IllegalStateException to 500, WmNotFoundException to 404
     * and IOException to 503.
     */
    @WmAuth("user")
    fun fail(@WmParam("kind") kind: String) {
        when (kind) {
            "arg" -> throw IllegalArgumentException(kind)
            "state" -> throw IllegalStateException(kind)
            "wm" -> throw WmNotFoundException("gone")
            else -> throw IOException(kind)
        }
    }
}

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class WebMethodRouterTest {
    private val noFactories = object : FactorySourceSet {
        override fun <T> getFactorySource(type: Class<T>): FactorySource<T>? = null
    }
    private val userHeader = object : WmAuthHandler {
        // Returns the X-User header as the caller. Without the header, WmNotAllowedException makes
        // the router answer 403 with "no user" as the message.
        override fun validate(request: HttpServletRequest): Any? =
            request.getHeader("X-User") ?: throw WmNotAllowedException("no user")
    }
    private val server = startJetty { jetty ->
        mapOf("/gson" to GsonWmConverter(), "/tr" to TransformerWmConverter(TransformDiContext.LOCATOR)).forEach { (base, converter) ->
            jetty.addHandler(base, WebMethodRouter(false, base, "welmevia.shared.webmethod", noFactories, converter)
                .addAuthHandler("user", WmAuthChain(WmAuthHandler.ALLOW_ALL, userHeader))
                .addAuthHandler("admin", WmAuthHandler.ALLOW_NONE))
        }
    }
    private val ann = mapOf("X-User" to "ann")

    @AfterAll
    fun stop() = server.shutdown()

    @Test
    fun `web methods answer GET and POST through both converters, behind the auth chain`() {
        for (base in listOf("${server.url}/gson", "${server.url}/tr")) {
            assertEquals(200 to "\"hello bob x3\"", http("GET", "$base/sample/hello?name=bob&count=3", headers = ann))
            // POST sends the parameters as a JSON object with a JSON content type. Both converters
            // return a String result as a quoted JSON string.
            assertEquals(200 to "\"hello eve x2\"", http("POST", "$base/sample/hello", """{"name":"eve","count":2}""", ann + ("Content-Type" to "application/json")))
            assertEquals(200 to "21", http("GET", "$base/id(7)/sample/scaled?factor=3", headers = ann))
            assertEquals(200 to "\"ann\"", http("GET", "$base/sample/whoami", headers = ann))
            assertEquals(403 to """{"code":403,"message":"no user"}""", http("GET", "$base/sample/hello?name=bob&count=3"))
            val (status, help) = http("GET", "$base/sample/help")
            assertEquals(200, status)
            // The help page lists each method as name(params), followed by its WmHelp text when it
            // has one.
            assertTrue(help.startsWith("Methods for <SampleWm>") && "hello(name,count) " in help.lines() && "whoami() says who is calling" in help.lines(), help)
        }
    }

    @Test
    fun `conversion errors, unexpected parameters, refusals and exceptions map to status codes`() {
        val base = "${server.url}/gson"
        // Status map: a non-numeric count and an unlisted parameter give 400, the admin refusal
        // gives 403, and an unknown method or class path gives 404.
        val expected = mapOf(
            "sample/hello?name=bob&count=x" to 400,
            "sample/hello?name=bob&count=3&extra=1" to 400,
            "sample/secret" to 403,
            "sample/fail?kind=arg" to 400,
            "sample/fail?kind=state" to 500,
            "sample/fail?kind=wm" to 404,
            "sample/fail?kind=io" to 503,
            "sample/nothing" to 404,
            "other/hello" to 404,
        )
        for ((path, status) in expected) {
            val (got, body) = http("GET", "$base/$path", headers = ann)
            assertEquals(status, got, path)
            // Every error body is a JSON object whose code equals the status, followed by its
            // message.
            assertTrue(body.startsWith("""{"code":$status,"message":"""), body)
        }
    }

    @Test
    fun `a string parameter holding a backslash reaches the method unchanged through the Gson converter`() {
        // %5C decodes to one backslash in the name. The JSON response escapes it as two
        // backslashes, which the Kotlin source writes as four.
        assertEquals(200 to "\"hello a\\\\b x1\"", http("GET", "${server.url}/gson/sample/hello?name=a%5Cb&count=1", headers = ann))
    }
}
