package welmevia.shared.rest

import welmevia.shared.collection.Ref
import welmevia.shared.io.InputStreamMessages
import welmevia.shared.io.MimeType
import welmevia.shared.io.filestore.FileStore
import welmevia.shared.node.SNodeBuilder
import welmevia.shared.node.SNodeMap
import welmevia.shared.reflect.ReflectUtil
import welmevia.shared.serialization.Serializer
import welmevia.shared.serialization.Syntax
import welmevia.shared.util.DateUtil
import java.util.Date

/**
 * Will save the rest inputs, params and response into the configured
 * file store.
 */
class RestTraceListener(val serilizer:Serializer,
                        val traceFileStore: FileStore,
                        val targetsRef: Ref<Set<String>>
):RestRouter.RestListener{


    override fun onRestEventStart(request: RestRequest, response: RestResponse, token: RequestToken): RestRouter.RestListenerSession? {
        // Check if we should trace this request.
        val targets = targetsRef.get()
        // A "*" target traces every request. Otherwise at least one request part must match a
        // target exactly.
        val trace =
                if (!targets.contains("*")) {
                    token.requestParts.any { targets.contains(it) }
                } else {
                    true
                }

        if (trace) {
            val time = DateUtil.toStringFilenameCompactWithMills(Date())
            // Parts ["api","user"] give "(api)(user)", so files share the prefix
            // "<time>__(api)(user)".
            val path = token.requestParts.joinToString(")(", "(", ")")
            val filenameBase = "${time}__${path}"

            // Reading the original request stream would consume it,
            // so we will create a copy.
            var copied: RestRequest? = null
            val requestCopy =try {
                val copy =ByteArrayRestRequest.copy(request)
                copied = copy

                // Lets save the 'copy'
                // note that slashes in the content type are replaced so it fits in a filename
                traceFileStore.createNew("$filenameBase"+"__"+"(${request.contentType?.replace("/",",") ?: ""})__request-body.txt", copy)
                copy
            }catch(ex:Exception){
                traceFileStore.createNew("${filenameBase}__request-body.error.txt", InputStreamMessages.fromString(ReflectUtil.toStringStackTrace(ex),MimeType.TEXT_PLAIN.type))
                // If copying fails, the error is saved and the original request is used from here
                // on, for params and for the session. If only saving the copy fails, the copy is used.
                copied ?: request
            }

            // Serialize / save the params.
            try{
                // A failure here only writes an error file, and the session is still created.
                val params: SNodeMap = SNodeBuilder(serilizer).newMap()
                requestCopy.writeParameters(params)
                val paramsString = serilizer.serialize(Syntax.JSON,params)
                traceFileStore.createNew("${filenameBase}__request-params.json", InputStreamMessages.fromString(paramsString,MimeType.APPLICATION_JSON.type))
            }catch (ex:Exception){
                traceFileStore.createNew("${filenameBase}__request-params.error.txt", InputStreamMessages.fromString(ReflectUtil.toStringStackTrace(ex),MimeType.TEXT_PLAIN.type))
            }


            // Create the session!
            return RestTraceListenerSession(serilizer,requestCopy,response,traceFileStore,filenameBase)

        // Return null (no session for this request).
        }else return null

    }


}
