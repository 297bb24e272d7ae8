/*
 * Builds requests against one URL. Path helpers and copy return new hosts that carry the timeouts
 * over, while the with* setters change this host in place and return it for chaining. get, put and
 * post create a request from the factory, apply both timeouts, add each parameter serialized
 * through the shared serializer, and send the request.
 */
package welmevia.shared.http

import welmevia.shared.serialization.SyntaxedSerializer
import welmevia.shared.string.extensions.append
import welmevia.shared.string.extensions.ensureEndsWith
import welmevia.shared.transform.TransformException
import welmevia.shared.util.TimeDelta
import java.io.IOException

class JsHttpHost(val httpRequestFactory: HttpRequestFactory, val serializer: SyntaxedSerializer, val url: String) {


    /**
     * Both timeouts are read only in newRequest and copy, so a change affects only requests and
     * copies created after it.
     */
    var timeoutConnecting: TimeDelta? = null
    var timeoutChunkRead: TimeDelta? = null

    fun withTimeoutConnecting(delta: TimeDelta?): JsHttpHost {
        this.timeoutConnecting = delta
        return this
    }

    fun withTimeoutChunkRead(delta: TimeDelta?): JsHttpHost {
        this.timeoutChunkRead = delta
        return this
    }

    /**
     * The new host shares this host's factory and serializer; only the URL and the two timeouts
     * are set on it.
     */
    fun copy(url: String): JsHttpHost {
        val result = JsHttpHost(httpRequestFactory, serializer, url)
        result.timeoutChunkRead = timeoutChunkRead
        result.timeoutConnecting = timeoutConnecting
        return result
    }

    fun path(subPath: String): JsHttpHost {
        return copy(url.append("/", subPath))
    }

    @Throws(TransformException::class)
    fun pathParam(key: String, value: Any): JsHttpHost {
        // The value is turned into a String by the serializer's transform and placed in
        // parentheses after the key. If 5 transforms to "5", key "id" adds the segment id(5) after
        // a slash.
        return path(key + '(' + serializer.serializer.transformTo(value, String::class.java) + ')')
    }

    fun newSub(resource: String): JsHttpHost {
        return copy(url.append("/", resource))
    }

    fun newEnsureEndsWith(str: String): JsHttpHost {
        return copy(url.ensureEndsWith(str))
    }

    fun newRequest(): HttpRequest {
        val request = httpRequestFactory.newRequest(url)
        request.setTimeoutChunkRead(timeoutChunkRead)
        request.setTimeoutConnecting(timeoutConnecting)
        return request
    }

    @Throws(TransformException::class)
    fun HttpRequest.withParams(params: Array<out Pair<String, Any?>>): HttpRequest {
        // Each value, null included, is passed through serialize before addParameter, and pairs
        // are added in the given order. Because this is a member extension, it can be called only
        // within JsHttpHost.
        params
                .map { it.first to serializer.serialize(it.second) }
                .forEach { this.addParameter(it.first, it.second) }
        return this
    }

    @Throws(TransformException::class, IOException::class)
    operator fun get(vararg params: Pair<String, Any?>) = newRequest().withParams(params).doGet()

    @Throws(TransformException::class, IOException::class)
    fun put(vararg params: Pair<String, Any?>) = newRequest().withParams(params).doPut()

    @Throws(TransformException::class, IOException::class)
    fun post(vararg params: Pair<String, Any?>) = newRequest().withParams(params).doPost()
}
