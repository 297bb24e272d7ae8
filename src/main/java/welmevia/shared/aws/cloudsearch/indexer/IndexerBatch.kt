package welmevia.shared.aws.cloudsearch.indexer

import com.amazonaws.services.cloudsearchdomain.AmazonCloudSearchDomain
import com.amazonaws.services.cloudsearchdomain.model.DocumentServiceException
import com.amazonaws.services.cloudsearchdomain.model.UploadDocumentsRequest
import welmevia.shared.collection.extensions.asList
import welmevia.shared.concurrent.ScheduledExecutor
import welmevia.shared.io.InputStreamMessage
import welmevia.shared.io.JoinedInputStreamMessage
import welmevia.shared.io.MimeType
import welmevia.shared.io.SizeInBytes
import welmevia.shared.reflect.ReflectUtil
import welmevia.shared.util.TimeDelta
import org.apache.commons.io.IOUtils
import java.io.ByteArrayInputStream
import java.util.Date
import java.util.regex.Pattern

/**
 * A batch of documents to upload to cloudsearch as a single request.
 */
class IndexerBatch(

        val cloudSearchClient: AmazonCloudSearchDomain,
        val reporter: IndexerReporter

) {
    // NOTE: Documents are sorted by id when serialized
    val documents: HashMap<String, IndexerDocument> = HashMap(5000)

    // 5MB is the maximum size of a batch imposed by AWS
    val availableSpace: SizeInBytes = SizeInBytes.MB(5)

    // 2 bytes to account for beginning '[' and ending ']' of the JSON representation
    var size: SizeInBytes = SizeInBytes(2)

    @Volatile
    var scheduled: ScheduledExecutor.ScheduledItem? = null

    // PHANTOM-READ: Technically 'isSent' can be read once before being written and this can
    // cause it to be read and written twice, possibly causing duplicate document indexing.
    // This could be a problem for some use cases and for those we can communicate at the application level
    // to guarantee idempotence. This is pretty easy to accomplish since it's important for it to be possible to
    // generate the same index key for a business object by any instance of the indexing application.
    @Volatile
    var isSent: Boolean = false

    // TIMING: Because there could be some delay between calls to isOld() and send() (i.e. processing time)
    // it's possible for actual maxAge to be greater than maxWaitTime plus the sum of all processing time
    @Volatile
    var firstDocOn: Date? = null

    val usableSpace: SizeInBytes
        get() = availableSpace - size

    /**
     * An empty batch never has firstDocOn set, so it never counts as old.
     */
    fun isOld(maxWaitTime: TimeDelta): Boolean = firstDocOn?.let { maxWaitTime.isAge(it) } ?: false

    fun attemptAdd(document: IndexerDocument): AddResult = synchronized(this) {

        when {
            // Once sent, a batch rejects further documents, so nothing is added after its upload.
            isSent -> AddResult.FULL
            // A document that would exceed the remaining space is rejected and leaves the batch
            // unchanged.
            usableSpace.minus(document.size) < SizeInBytes.ZERO -> AddResult.FULL
            else -> {

                // Only the first accepted document sets the age; later documents and replacements
                // keep it.
                if (firstDocOn == null)
                    firstDocOn = Date()

                val replacedDocSize = documents[document.indexerDocumentId]?.size ?: SizeInBytes.ZERO

                documents[document.indexerDocumentId] = document

                size += when {

                    // The first document needs size added but then replaced document may need to be subtracted,
                    // that would result in the result being 0 or less which isn't valid but rather ignoring it
                    // seemed to cause problems with things not getting sent deeper into processing
                    documents.isEmpty() -> document.size

                    // All subsequent documents need the size added plus 1 for the comma char and minus the replaced
                    // document size which will refer to 0 bytes if no document was replaced.
                    else -> SizeInBytes(1) + document.size - replacedDocSize
                }

                AddResult.ADDED
            }
        }
    }

    /**
     * Documents are written in sorted id order, and getDocumentIdForIndex relies on that same
     * order to map an index reported by cloudsearch back to a document.
     */
    fun toInputStreamMessage(): InputStreamMessage =
            JoinedInputStreamMessage(MimeType.APPLICATION_JSON.type, documents.toSortedMap().values.toList(), "[", ",", "]")

    fun send(): List<IndexerDocument> = synchronized(this) {
        if (!isSent) {

            val result = try {

                // The whole message is buffered in memory because available() on a
                // ByteArrayInputStream gives the exact remaining byte count, which the request
                // needs as its content length.
                val response = ByteArrayInputStream(IOUtils.toByteArray(toInputStreamMessage().openInputStream())).use { inputStream ->

                    cloudSearchClient.uploadDocuments(UploadDocumentsRequest()
                            .withContentLength(inputStream.available().toLong())
                            .withContentType(MimeType.APPLICATION_JSON.type)
                            .withDocuments(inputStream))
                }

                if (response.status == "success") {

                    val sent = documents.values.toList()
                    reporter.reportSent(sent)

                    // Report any warnings returned by cloudsearch
                    if (response.warnings.isNotEmpty()) {
                        response.warnings.forEach { reporter.reportWarning(it.message) }
                    }

                    sent
                } else {
                    val message = response.warnings.joinToString(transform = { warning -> warning.message }, separator = "; ")
                    reporter.reportError(message)
                    reporter.reportFailed(message, documents.values.map { item -> item.queueItem })
                    emptyList<IndexerDocument>()
                }

            } catch (dse: DocumentServiceException) {

                // A null message becomes empty, matches no index and fails the whole batch.
                val message = dse.message ?: ""

                val matcher = errorIndexPattern.matcher(message)
                if (matcher.find()) {

                    // The index reported by cloudsearch is 1-based
                    val badIndex = matcher.group(1)!!.toInt() - 1
                    // Example: "near operation with index 3" gives badIndex 2, the third document
                    // in id order.
                    val badDocumentId = documents.getDocumentIdForIndex(badIndex)
                    val removed = documents.remove(badDocumentId)

                    // NOTE: Targeting exclusive lock might be better here
                    // but making the entire process synchronized guarantees order of execution
                    if (removed != null) {
                        reporter.reportError(message)
                        // Only the rejected document is reported failed; the rest are retried.
                        reporter.reportFailed(message, removed.queueItem.asList())
                    }

                    // Retry send
                    return send()

                } else {
                    reporter.reportError(message)
                    reporter.reportFailed(message, documents.values.map { it.queueItem })
                    emptyList<IndexerDocument>()
                }
            } catch (ex: Exception) {
                // Any other exception fails every document in the batch.
                reporter.reportException(ex)
                val message = ReflectUtil.toString(ex)
                reporter.reportFailed(message, documents.values.map { it.queueItem })
                emptyList<IndexerDocument>()
            } finally {
                // isSent is set only here, so the retry below still sees false, and the reentrant
                // lock lets it run.
                isSent = true
            }

            return result
        }

        // Later calls return nothing, so a batch's documents are returned as sent at most once.
        return emptyList()
    }

    val errorIndexPattern: Pattern = Pattern.compile("near operation with index ([0-9]+)")

    enum class AddResult { FULL, ADDED }


}
