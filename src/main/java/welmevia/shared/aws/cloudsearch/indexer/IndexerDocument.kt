/*
 * Wraps a queued indexing message's JSON payload as an in-memory message that can be read any
 * number of times. fromSQueueItem reads the message's id and fileref, loads the referenced file
 * through the ResourceLocator, and validates that file with getIndexerDocument. It then stores the
 * file's re-serialized JSON as the payload. Every openInputStream call builds a new stream over
 * that stored string. Any missing or malformed key stops construction with a JsonParserException.
 */
package welmevia.shared.aws.cloudsearch.indexer

import welmevia.shared.aws.SQueueItem
import welmevia.shared.io.InputStreamMessage
import welmevia.shared.io.IoUtil
import welmevia.shared.io.MimeType
import welmevia.shared.io.SizeInBytes
import welmevia.shared.io.filestore.FileRef
import welmevia.shared.io.filestore.ResourceLocator
import welmevia.shared.json.JsonObject
import welmevia.shared.json.JsonParserException

import java.io.InputStream
import java.util.Date

class IndexerDocument(
        val queueItem: SQueueItem<String>,
        private val indexerData: String,
        val indexerDocumentId: String
) : InputStreamMessage {
    val created = Date()
    /**
     * Kotlin's toByteArray() encodes as UTF-8, so this counts bytes, not characters: "é" gives a
     * size of 2.
     */
    val size = SizeInBytes(indexerData.toByteArray().size.toLong())

    override fun isRepeatable() = true
    override fun exists() = true
    override fun openInputStream(): InputStream? {
        return indexerData.toByteArray().inputStream()
    }

    override fun getLength() = size.toLong()
    override fun getContentType(): String = MimeType.APPLICATION_JSON.type
    /**
     * The filename is the queue item's id, not the document id taken from the message JSON.
     */
    override fun getFilename(): String? = queueItem.getId()
    var ex: JsonParserException? = null

    companion object {
        // Allowed index field names
        val fieldNamePattern = Regex("^[a-z0-9][a-z0-9_]{0,63}\$")

        fun fromSQueueItem(message: SQueueItem<String>, resourceLocator: ResourceLocator): IndexerDocument {

            val messageJson = getMessageJson(message.get())
            // The !! here relies on getMessageJson having already thrown if "id" or "fileref" is
            // absent.
            val documentId = messageJson["id"]!!.asString()
            val indexDocumentFileRef = resourceLocator.getFileRef(messageJson["fileref"]!!.asString())
            val indexerDocument = getIndexerDocument(indexDocumentFileRef)
            // The payload is the parsed object serialized again, not the raw file text.
            return IndexerDocument(message, indexerDocument.serialize(), documentId)
        }

        fun getMessageJson(messageData: String): JsonObject {
            val messageJson = JsonObject.fromString(messageData)
            if (!messageJson.containsKey("id")) {
                throw JsonParserException("Message does not contain an id: $messageData")
            }
            if (!messageJson.containsKey("fileref")) {
                throw JsonParserException("Message does not contain a fileref: $messageData")
            }
            return messageJson
        }

        fun getIndexerDocument(fileRef: FileRef): JsonObject {
            val rawData = IoUtil.toString(fileRef.data)
            val jsonData = JsonObject.fromString(rawData)
            if (!jsonData.containsKey("id")){
                throw JsonParserException("indexer document is missing 'id' field")
            }
            if (!jsonData.containsKey("type")){
                throw JsonParserException("indexer document is missing 'type' field")
            }
            val type = jsonData["type"]!!.asString()
            // Only "add" documents need a "fields" object and have their field names checked; any
            // other type is returned after the id and type checks.
            if (type == "add") {
                if (!jsonData.containsKey("fields")) {
                    throw JsonParserException("indexer document is missing 'fields' field")
                }
                // If "fields" does not yield an object, the set is empty and no name is checked.
                val fields = jsonData["fields"]?.asObject()?.keys?:setOf()
                fields.forEach {fieldName ->
                    if (!fieldNamePattern.matches(fieldName)){
                        throw JsonParserException("field name \"$fieldName\" does not match $fieldNamePattern")
                    }
                }
            }
            return jsonData
        }

    }
}
