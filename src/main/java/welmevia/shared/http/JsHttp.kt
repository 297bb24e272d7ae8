/*
 * Wraps the given serializer to use the JSON_EPOCH_DATE syntax and keeps the request factory.
 * newUrl starts a JsHttpHost that shares both, so every host built from one JsHttp serializes
 * values the same way.
 */
package welmevia.shared.http

import welmevia.shared.serialization.Serializer
import welmevia.shared.serialization.Syntax
import welmevia.shared.serialization.SyntaxedSerializer

class JsHttp(private val httpRequestFactory: HttpRequestFactory, serializer: Serializer) {
    private val serializer: SyntaxedSerializer

    init {
        this.serializer = SyntaxedSerializer(serializer, Syntax.JSON_EPOCH_DATE)
    }

    fun getSerializer(): SyntaxedSerializer {
        return serializer
    }

    fun newUrl(url: String): JsHttpHost {
        return JsHttpHost(httpRequestFactory, serializer, url)
    }

    fun getHttpRequestFactory(): HttpRequestFactory {
        return httpRequestFactory
    }
}
