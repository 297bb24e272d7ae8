/*
 * Collects running figures for one indexing queue and serves them over RMI GET endpoints. The
 * IndexerReporter callbacks update shared state: document and batch counters, per-batch count and
 * size samples, a buffer of failed batches, and maps counting normalized error and warning
 * messages; reportSent also forwards batch figures to a CloudSearchIndexerStats built from the
 * StatClient. The endpoints only read that state back: /up answers true, /info-json serializes a
 * snapshot map of it, and /info formats the same figures as text. Counter updates lock the
 * instance, while each message map is locked on itself.
 */
package welmevia.shared.aws.cloudsearch.indexer

import welmevia.shared.aws.SQueueItem
import welmevia.shared.collection.ArrayBuffer
import welmevia.shared.collection.Maps
import welmevia.shared.collection.ReadWriteLockBuffer
import welmevia.shared.collection.extensions.increment
import welmevia.shared.collection.extensions.wrapThreadSafe
import welmevia.shared.collection.stats.IntegerSStat
import welmevia.shared.io.SizeInBytes
import welmevia.shared.json.Json
import welmevia.shared.reflect.ReflectUtil
import welmevia.shared.rmi.RmiMethod
import welmevia.shared.stats.StatClient
import welmevia.shared.string.extensions.toDebugString
import welmevia.shared.util.DateUtil
import welmevia.shared.util.StringUtil
import welmevia.shared.util.TimeDelta
import org.apache.log4j.Logger
import java.util.Date

class IndexerInterface(val queueName : String, val statsClient : StatClient) : IndexerReporter {

    /**
     * Receives per-batch counts and sizes from reportSent, labelled with queueName.
     */
    val stats = CloudSearchIndexerStats(statsClient, queueName)

    /** Uptime: startup moment  */
    val startupTime = Date()

    // COUNTS
    /** Incoming counts */
    var docsInCount: Long = 0
    /** Outgoing counts */
    var docsOutCount: Long = 0
    var batchOutCount: Long = 0

    /**
     * Set by reportDocument; lastDocumentWhen stays null until the first document, which
     * lastActivityMessage shows as "(Never)".
     */
    var lastDocument: IndexerDocument? = null
    var lastDocumentWhen: Long? = null
    /**
     * Holds only the most recent throwable passed to reportException; it is shown in full by info
     * and lastExceptionMessage.
     */
    var lastException : Throwable? = null

    /** Stats for docs per batch sent */
    val documentsPerBatchStat = IntegerSStat("documentsPerBatch")
    /**
     * Samples are the summed document sizes of each sent batch as ints, which info formats through
     * SizeInBytes.
     */
    val sizePerBatchStat = IntegerSStat("sizePerBatch")

    /**
     * Latest failed batches as well as the error(s)
     */
    public class FailedItems(public val message: String,
                                       public val items: List<SQueueItem<String>>)


    /**
     * Wrapped so reportFailed can add while getLatestFailures_2 and info copy or iterate it.
     */
    val latestFailures: ReadWriteLockBuffer<FailedItems> = ArrayBuffer<FailedItems>(200).wrapThreadSafe()

    /**
     * Keys are messages passed through StringUtil.replaceNumbersToHash, so messages differing only
     * in their numbers share one count; every access locks the map itself.
     */
    var errorMap : HashMap<String, Int> = Maps.sizeLimitedMap(100)
    var warnMap : HashMap<String, Int> = Maps.sizeLimitedMap(100)

    /** Logging  */
    val log = Logger.getLogger(javaClass)


    override fun reportDocument(document: IndexerDocument) {
        lastDocumentWhen = System.currentTimeMillis()
        lastDocument = document
        // The increment is a read-modify-write, so the lock keeps concurrent reports from losing
        // counts.
        synchronized(this) {
            docsInCount++
        }
    }

    override fun reportException(ex: Throwable) {
        lastException = ex
        log.error(ex)
        val errMsg = ex.toDebugString()
        // A null key is skipped, so such a message is logged but never counted.
        val errKey = StringUtil.replaceNumbersToHash(errMsg)
        if (errKey != null) {
            synchronized(errorMap) { errorMap.increment(errKey) }
        }
    }

    override fun reportError(message: String?) {
        log.error(message)
        val errKey = StringUtil.replaceNumbersToHash(message)
        if (errKey != null) {
            synchronized(errorMap) { errorMap.increment(errKey) }
        }
    }

    override fun reportWarning(message: String?) {
        log.warn(message)
        val errKey = StringUtil.replaceNumbersToHash(message)
        if (errKey != null) {
            synchronized(warnMap) { warnMap.increment(errKey) }
        }
    }

    override fun reportSent(documents: List<IndexerDocument>) {
        val documentCount = documents.size
        // Both outgoing counters change together under the same lock used for docsInCount.
        synchronized(this) {
            batchOutCount++
            docsOutCount += documentCount.toLong()
        }
        // An Exception from sampling or the stats client is only logged as a warning, so reporting
        // a sent batch does not propagate it.
        try {
            // Size is summed twice: as a double in kilobytes for the stats client and as an int
            // for the local size sample.
            val batchSizeKb = documents.sumByDouble { it.size.kilobytes }
            val batchSizeInt = documents.sumBy { it.size.toInt() }
            documentsPerBatchStat.addSample(documentCount)
            sizePerBatchStat.addSample(batchSizeInt)

            this.stats.incrementDocumentCount(documentCount)
            this.stats.incrementBatchCount()
            this.stats.batchDocumentCount(documentCount)
            this.stats.documentSizeKb(batchSizeKb)



        } catch (e: Exception) {
            log.warn("error posting stats", e)
        }

    }

    /**
     * Stores the error text together with the queue items of the failed batch.
     */
    override fun reportFailed(error: String, messages: List<SQueueItem<String>>) {
        latestFailures.add(FailedItems(error, messages))
    }

    //////////////////////////////////////////////////////////
    // COMMAND RESPONSES
    //////////////////////////////////////////////////////////
    /**
     * A "ping" request - a simple "up" indicator
     */
    @RmiMethod("GET:/up")
    fun upCheck(): Boolean {
        return true
    }


    /////////////
    // INFO DATA
    /////////////


    val uptime: TimeDelta
        get() = TimeDelta.toNow(this.startupTime)

    /**
     * return relative time when last activity took place as string
     */
    val lastActivityMessage: String
        get() {
            // Copied to a local so the null check and the time calculation see the same value.
            val last = lastDocumentWhen
            return if (last == null)
                "(Never)"
            else
                TimeDelta(last, System.currentTimeMillis()).abs().toRelativeString()
        }

    /**
     * Items are turned into strings so the result serializes as plain JSON lists.
     */
    fun getLatestFailures_2(): List<Map<String, Any?>>{
        return latestFailures.toList().map { item ->
            mapOf("message" to item.message, "items" to item.items.map { it.toString() })
        }

    }

    /**
     * Copies the map under its lock, then sorts the copy outside it by descending count; counts 3
     * and 7 yield the 7 entry first.
     */
    val errors: List<Map<String, Any?>>
        get() = synchronized(errorMap) { errorMap.toMap() }.entries.sortedByDescending { it.value }.map { it ->
            mapOf("message" to it.key, "count" to it.value)
        }

    val warnings: List<Map<String, Any?>>
        get() = synchronized(warnMap) { warnMap.toMap() }.entries.sortedByDescending { it.value }.map { it ->
            mapOf("message" to it.key, "count" to it.value)
        }

    val lastExceptionMessage: String
        get() {
        val ex = lastException
            // A null from toStringFull is replaced by an empty string, as is a missing exception.
            if (ex != null) return ReflectUtil.toStringFull(ex) ?: ""
            return ""
        }

    /**
     * Builds the snapshot for /info-json; counters are read here without taking the instance lock.
     */
    fun getInfoResponseDataForJson() : Map<String, Any?>  = mapOf(
        "domain" to queueName,
        "startup" to startupTime,
        "uptime" to uptime,
        "lastActivity" to lastDocumentWhen,
        "lastActivityRelative" to lastActivityMessage,
        "documentsIn" to docsInCount,
        "documentsOut" to docsOutCount,
        "batchesOut" to batchOutCount,
        "docsPerBatch" to mapOf(
            "max" to documentsPerBatchStat.max,
            "mean" to documentsPerBatchStat.mean,
            "min" to documentsPerBatchStat.min,
            "sd" to documentsPerBatchStat.standardDeviation
        ),
        "sizePerBatch" to mapOf(
            "max" to sizePerBatchStat.max,
            "mean" to sizePerBatchStat.mean,
            "min" to sizePerBatchStat.min,
            "sd" to sizePerBatchStat.standardDeviation
        ),
        "latestFailures" to getLatestFailures_2(),
        "errors" to errors,
        "warnings" to warnings,
        "lastException" to lastExceptionMessage
    )
    @RmiMethod("GET:/info-json")
    fun infoJson() : String {
        // Serializes the snapshot built above as the response body.
        return Json.serialize(getInfoResponseDataForJson())
    }

    @RmiMethod("GET:/info")
    fun info(): String {
        // Text counterpart of getInfoResponseDataForJson, built section by section.
        val message = StringBuilder()

        message.append("Domain: " + this.queueName + '\n')
        message.append("Startup: " + DateUtil.toStringISO8601(this.startupTime) + '\n')
        message.append("Uptime: " + this.uptime.toRelativeString() + '\n')
        message.append("Last Activity: " + this.lastActivityMessage)
        message.append("\n\n")
        val din = this.docsInCount
        val dout = this.docsOutCount
        val batchOut = this.batchOutCount
        message.append("STATS: \n")
        // %,d groups thousands, so 12345 prints as "12,345" in a grouping locale, and %n adds the
        // platform line separator.
        message.append("  Documents in/out : %,d / %,d%n".format(din, dout))
        message.append("  Batches          : %,d%n".format(batchOut))
        message.append("  Doc/Batch        : max: %,5d  avg: %,5d  min: %,5d  stddiv: %,5d %n".format(
            this.documentsPerBatchStat.max,
            this.documentsPerBatchStat.mean,
            this.documentsPerBatchStat.min,
            this.documentsPerBatchStat.standardDeviation))
        // Byte values are converted to Long and rendered by SizeInBytes.toSmartFormat, each
        // right-aligned in six characters.
        message.append("  Batch Size       : max: %6s  avg: %6s  min: %6s  stddiv: %6s %n".format(
            SizeInBytes(this.sizePerBatchStat.max.toLong()).toSmartFormat(),
            SizeInBytes(this.sizePerBatchStat.mean.toLong()).toSmartFormat(),
            SizeInBytes(this.sizePerBatchStat.min.toLong()).toSmartFormat(),
            SizeInBytes(this.sizePerBatchStat.standardDeviation.toLong()).toSmartFormat())
        )
        message.append("\n")
        val latestFailures = this.latestFailures
        message.append("LAST FAILURES: %,d%n".format(this.latestFailures.size))
        // Each failure prints its error line followed by one indented line per queue item.
        for(fitem in latestFailures) {
            message.append("  Error:"+fitem.message+'\n')
            fitem.items.forEach{item->
                message.append("  >>> "+item+'\n')
            }
        }
        val errorList = this.errors
        message.append("ERRORS: %,d%n".format(errorList.size))
        // " %,04d " zero-pads the count to four digits, so a count of 7 prints as " 0007 " before
        // the message.
        errorList.forEach { e ->
            message.append(" %,04d ".format(e.get("count")))
                .append(e.get("message"))
            .append("\n")
        }

        val warn = this.warnings
        message.append("WARNINGS: %,d%n".format(warn.size))
        // Warnings print in the same format and descending order as errors.
        warn.forEach { e ->
            message.append(" %,04d ".format(e.get("count")))
                .append(e.get("message"))
                .append("\n")
        }


        message.append("\n")
        // The exception section appears only once an exception has been reported.
        val ex = lastException
        if(ex != null){
            message.append("LAST EXCEPTION:\n")
            message.append(ReflectUtil.toStringFull(ex))
            message.append("\n")
        }




        return message.toString()
    }


}
