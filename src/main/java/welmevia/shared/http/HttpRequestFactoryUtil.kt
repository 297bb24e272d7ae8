/*
 * Issues GET requests through an HttpRequestFactory, by default one shared
 * CommonsHttpRequestFactory; doGet returns a response that still holds its request, while
 * doGetToString reads the body as a string and closes response then request.
 */
package welmevia.shared.http

import java.io.IOException

object HttpRequestFactoryUtil {

    private val factory = CommonsHttpRequestFactory()

    @Throws(IOException::class)
    fun doGet(url: String): HttpResponse = doGet(factory, url)
    @Throws(IOException::class)
    fun doGet(factory: HttpRequestFactory, url: String): HttpResponse {
        // On success the request is not closed here; it is passed to onClose on the returned response.
        val request = factory.newRequest(url)
        try {
            return HttpResponseWrapper(request.doGet()).onClose(request)
        } catch (e: Throwable) {
            // Closing failures are attached as suppressed, so the original error is the one
            // rethrown.
            try {
                request.close()
            } catch (s: Throwable) {
                e.addSuppressed(s)
            }
            throw e
        }
    }

    @Throws(IOException::class)
    fun doGetToString(factory: HttpRequestFactory, url: String): String {
        return factory.newRequest(url).use { r ->
            r.doGet().use { resp ->
                resp.messageAsString
            }
        }
    }

}
