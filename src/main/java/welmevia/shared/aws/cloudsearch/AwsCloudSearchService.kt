/*
 * Writes index changes as JSON documents to a file store and queues a reference to each one for a
 * separate indexer. Searches go directly to the CloudSearch domain client. Both store and delete
 * build an indexer document holding the encoded id and a type, save it under the search domain,
 * enqueue the id and file reference, and then trace it. Because every write is queued as soon as
 * it is made, newBuffered returns this same instance and flush has nothing to do.
 */
package welmevia.shared.aws.cloudsearch

import com.amazonaws.services.cloudsearchdomain.AmazonCloudSearchDomain
import welmevia.shared.io.InputStreamMessages
import welmevia.shared.io.filestore.FileRef
import welmevia.shared.io.filestore.FileStore
import welmevia.shared.io.filestore.FileStoreNotAllowedException
import welmevia.shared.json.Json
import welmevia.shared.queue.RawQueue
import welmevia.shared.string.extensions.tail
import welmevia.shared.util.SString
import welmevia.shared.util.StringUtil
import org.apache.log4j.Logger
import java.io.IOException
import kotlin.jvm.JvmStatic

/**
 * Handles interactions with a bulk queue to provide a near drop in replacement for individual
 * queries/updates
 */
class AwsCloudSearchService(private val documentQueue: RawQueue,
                            private val documentStore: FileStore,
                            private val searchDomain: String,
                            private val searchClient: AmazonCloudSearchDomain,
                            private val traceLogger: CloudSearchIndexerTraceLogger) : CloudSearchService {
    companion object {
        private val log = Logger.getLogger(AwsCloudSearchService::class.java)

        @JvmStatic
        public fun encode(input: Any): String {
            val text = SString.wrap(input).escape('\\', "\"\\").compactWhiteSpace().toString()
            return StringUtil.removeInvalidXMLCharacters(text)
        }

        const val TEXT_RANK = "text_relevance"
        const val LITERAL_MAX_LENGTH = 4096
        const val MAX_RESULTS = 10000
    }

    override fun newBuffered(): AwsCloudSearchService {
        return this
    }

    @Throws(FileStoreNotAllowedException::class, IOException::class)
    override fun delete(id: String): FileRef {
        return queueIndexRequest(id, "delete")
    }

    override fun flush() {
        // no-op
    }

    @Throws(FileStoreNotAllowedException::class, IOException::class)
    override fun store(id: String, documentData: CloudSearchDocumentData): FileRef {
        return queueIndexRequest(id, "add", documentData)
    }


    @Throws(FileStoreNotAllowedException::class, IOException::class)
    private fun queueIndexRequest(id: String, type: String, documentData: CloudSearchDocumentData? = null): FileRef {
        // Build indexer document
        val indexerDocument = mutableMapOf<String, Any?>(
                "id" to encode(id),
                "type" to type)
        if (documentData != null) {
            indexerDocument.put("fields", documentData)
        }
        val indexerDocumentJson = Json.serialize(indexerDocument)
        // Store Indexer document
        val fileRef = storeIndexerDocument(id, indexerDocumentJson)
        // Queue document for indexer
        val queueMessage = Json.serialize(mapOf("id" to indexerDocument["id"], "fileref" to fileRef.reference))
        documentQueue.addRaw(queueMessage)
        // Tracing comes last, so it happens only when both the save and the enqueue succeeded.
        traceLogger.trace(id, indexerDocumentJson)
        return fileRef
    }


    @Throws(FileStoreNotAllowedException::class, IOException::class)
    private fun storeIndexerDocument(id: String, indexerDocument: String): FileRef {
        // The result of id.tail(2) becomes a middle path segment, giving
        // searchDomain/<tail>/<id>.json. The raw id, not the encoded one, names the file.
        val distributionPath = id.tail(2)
        val indexerDocPath = "$searchDomain/$distributionPath/$id.json"
        val fileRef = FileRef(documentStore, indexerDocPath)
        fileRef.save(InputStreamMessages.fromString(indexerDocument))
        return fileRef
    }



    @Throws(IOException::class)
    override fun execute(query: CloudSearchQuery): CloudSearchResult {
        /**
         * Optimization preventing unnecessary queries.
         */
        if (query.isReturnNothing()) {
            AwsCloudSearchService.log.info("ReturnNothing is true, returning empty result")
            return CloudSearchResult.empty()
        }
        return CloudSearchResult.fromAwsSearchResult(searchClient.search(query.toAwsSearchRequest()))
    }
}
