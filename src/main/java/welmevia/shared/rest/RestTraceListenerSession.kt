/*
 * Records how one traced request ended, writing into the file store under the shared filenameBase
 * prefix. The getters return the request and response passed in at construction. onSuccess
 * serializes the result as JSON, and onException writes the stack trace as plain text.
 */
package welmevia.shared.rest

import welmevia.shared.io.InputStreamMessages
import welmevia.shared.io.MimeType
import welmevia.shared.io.filestore.FileStore
import welmevia.shared.node.SModel
import welmevia.shared.reflect.ReflectUtil
import welmevia.shared.serialization.Serializer
import welmevia.shared.serialization.Syntax

class RestTraceListenerSession(val serializer:Serializer,
                               val request: RestRequest,
                               val response: RestResponse,
                               val traceFileStore: FileStore,
                               val filenameBase: String

) :RestRouter.RestListenerSession{

    companion object {
        val syntax=Syntax.JSON
    }

    override fun getRestRequest(): RestRequest {
        return request;
    }

    override fun getRestResponse(): RestResponse {
        return response;
    }

    override fun onSuccess(result: SModel, status: Int) {
        val data = serializer.serialize(syntax,result)
        // The status is part of the name, so filenameBase "X" with status 200 gives
        // "X__response-200.json".
        traceFileStore.createNew("${filenameBase}__response-${status}.json",InputStreamMessages.fromString(data,syntax.mimeType.type))
    }

    override fun onException(ex: Exception, status: Int) {
        val data = ReflectUtil.toStringStackTrace(ex)
        traceFileStore.createNew("${filenameBase}__response-${status}.txt",InputStreamMessages.fromString(data,MimeType.TEXT_PLAIN.type))

    }
}
