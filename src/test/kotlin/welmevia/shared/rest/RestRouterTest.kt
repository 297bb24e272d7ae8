/*
 * Runs a RestRouter inside Jetty and drives it both through RestClient and through raw HTTP calls.
 * Books is the only resource node. Its fetch answers id "1" and throws
 * RestResourceNotFoundException for any other id, and its save always throws
 * RestNotAllowedException. The tests check how the router turns those exceptions into HTTP
 * answers. They also check that paths naming no known resource fall through to other handlers, and
 * that devMode adds the exception message to the body.
 */
package welmevia.shared.rest

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import welmevia.shared.collection.SMap
import welmevia.shared.http.CommonsHttpRequestFactory
import welmevia.shared.jetty.http
import welmevia.shared.jetty.startJetty
import welmevia.shared.jetty.url
import welmevia.shared.node.SNode
import welmevia.shared.node.SNodeBuilder
import welmevia.shared.node.SNodeSource
import welmevia.shared.rest.client.RestClient
import welmevia.shared.rest.client.RestValueErrorException
import welmevia.shared.serialization.Serializer
import welmevia.shared.transform.TransformDiContext

/** A read-only resource holding book 1. */
class Books : RestResource() {
    /**
     * The singular name serves per-id paths such as book/1, and the plural serves the collection.
     */
    override fun getSingleName() = "book"
    override fun getPluralName() = "books"
    /**
     * The spec is handed back unchanged, so this resource adds nothing to it.
     */
    override fun getSpecification(context: RestRequestContext, spec: RestSpec) = spec
    override fun fetch(builder: SNodeBuilder, context: RestRequestContext, token: RequestToken, params: SMap, id: SNode): RestObject {
        // The id arrives as a node and is read as a string, so only the path segment "1" finds the
        // book.
        val key = id.deserialize(String::class.java)
        if (key != "1") throw RestResourceNotFoundException("no book $key")
        return RestObject("book", key, builder.newMap().apply { put("title", "Dune") }, listOf())
    }
    override fun save(builder: SNodeBuilder, context: RestRequestContext, token: RequestToken, params: SMap, id: SNode, payload: SNodeSource): RestObject =
        throw RestNotAllowedException("read only")
}

class RestRouterTest {
    /**
     * One context serves both the router and the client, so both sides build and read nodes
     * through the same serializer.
     */
    private val restContext = RestContext(Serializer(TransformDiContext.LOCATOR))

    @Test
    fun `a router serves a resource read, a not-found and a not-allowed answer to RestClient`() {
        // setStartAfter gets the same prefix the handler is mounted at.
        val router = RestRouter(restContext).addNode(Books()).setStartAfter("/rest")
        val server = startJetty { it.addHandler("/rest", router) }
        try {
            val client = RestClient(restContext.sNodeBuilder, CommonsHttpRequestFactory()).newUrl("${server.url}/rest")
            val book = client.get("book/1")
            assertEquals("Dune", book.get("title").deserialize(String::class.java))
            // The self link is built from the server URL and adds a .json suffix to the resource
            // path.
            assertEquals("${server.url}/rest/book/1.json", book.get("rest.resources").get("rest.self").deserialize(String::class.java))
            // The resource name in the URL matches its node whatever its case.
            assertEquals("Dune", client.get("Book/1").get("title").deserialize(String::class.java))
            val notFound = assertThrows<RestValueErrorException> { client.get("book/2") }
            // RestClient turns the 400 answer into RestValueErrorException, whose message names
            // the status and the exception class without its message.
            assertEquals("HttpError(400):RestResourceNotFoundException", notFound.message)
            // A POST reaches save, which refuses every write.
            val notAllowed = assertThrows<RestValueErrorException> { client.post("book/1", client.newMap()) }
            assertEquals("HttpError(400):RestNotAllowedException", notAllowed.message)
        } finally {
            // Shutting down in finally frees the server even when an assertion fails.
            server.shutdown()
        }
    }

    @Test
    fun `unknown resources are left to other handlers and unmapped exceptions give 500`() {
        val router = RestRouter(restContext).addNode(Books()).setStartAfter("/rest")
        // devMode is set before the server starts serving.
        router.devMode = true
        val server = startJetty { it.addHandler("/rest", router) }
        try {
            // No node is named authors, so the answer comes from another handler and not from the
            // router.
            assertEquals(400, http("GET", "${server.url}/rest/authors/1").first)
            assertTrue(http("GET", "${server.url}/rest/authors/1").second.startsWith("No Handler found"))
            // devMode adds the message; a plural read without find() has no handler of its own.
            assertEquals(400 to "RestResourceNotFoundException: no book 2", http("GET", "${server.url}/rest/book/2"))
            // The unmapped exception comes back as its class name alone, with status 500.
            assertEquals(500 to "UnsupportedOperationException", http("GET", "${server.url}/rest/books"))
        } finally {
            server.shutdown()
        }
    }
}
