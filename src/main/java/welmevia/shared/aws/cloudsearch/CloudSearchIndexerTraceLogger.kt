/*
 * Writes each indexed JSON document to a file store as a trace, but only while the referenced flag
 * is true; otherwise trace returns before doing anything. The flag is read again on every call, so
 * switching the Ref changes behaviour without rebuilding the logger. The two shared date formats
 * are SimpleDateFormat instances, which are not thread-safe, so each format call is synchronized
 * on its formatter.
 */
package welmevia.shared.aws.cloudsearch

import welmevia.shared.collection.InstanceRef
import welmevia.shared.collection.Ref
import welmevia.shared.io.InputStreamMessages
import welmevia.shared.io.MimeType
import welmevia.shared.io.filestore.FileStore
import welmevia.shared.io.filestore.NullFileStore

import java.text.SimpleDateFormat
import java.util.Date

import org.apache.log4j.Logger

class CloudSearchIndexerTraceLogger(traceEnabled: Ref<Boolean>, traceFileStore: FileStore) {

    private val traceEnabled: Ref<Boolean>
    private val traceFileStore: FileStore

    val log = Logger.getLogger(javaClass)

    init {
        this.traceEnabled = traceEnabled
        this.traceFileStore = traceFileStore
    }

    fun isTraceEnabled(): Boolean {
        return traceEnabled.get()
    }

    fun trace(docId: String, jsonDoc: String) {
        if (!traceEnabled.get()) {
            return
        }
        val now = Date()
        // One Date feeds both the folder and the file name, so they always agree; for doc "abc" at
        // 14:05:09.123 the path is yyyy/MM/dd/abc_140509m123.json.
        val traceFilePath = synchronized(pathDateFormat) { pathDateFormat.format(now) } + docId + "_" +
            synchronized(dateFormatForFilename) { dateFormatForFilename.format(now) } + ".json"
        traceFileStore.createNew(traceFilePath, InputStreamMessages.fromString(jsonDoc, MimeType.APPLICATION_JSON.type))
        if (log.isInfoEnabled) log.info("writing to " + traceFileStore + '/' + traceFilePath)
    }

    companion object {
        /**
         * Created with the flag false, so trace returns before writing anything.
         */
        val DISABLED = CloudSearchIndexerTraceLogger(InstanceRef(false), NullFileStore.FILE_STORE)
        val pathDateFormat = SimpleDateFormat("yyyy/MM/dd/")
        val dateFormatForFilename = SimpleDateFormat("HHmmss'm'SSS")
    }
}
