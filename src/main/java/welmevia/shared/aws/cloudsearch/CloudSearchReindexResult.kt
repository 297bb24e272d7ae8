/*
 * Counts documents deleted, updated and failed during a reindex; the counters are mutable,
 * serialized under short names, and results from separate runs are merged in place with add.
 */
package welmevia.shared.aws.cloudsearch

import welmevia.shared.kotlin.extensions.format
import welmevia.shared.serialization.Serialize
import welmevia.shared.serialization.SerializeProp

@Serialize
data class CloudSearchReindexResult(
    @SerializeProp("deleted")
    var deletedCount: Int = 0,
    @SerializeProp("updated")
    var updatedCount: Int = 0,
    @SerializeProp("error")
    var errorCount: Int = 0
) {

    fun addDeleted(): Int {
        // Postfix increment returns the count before this call, so on a fresh result addDeleted
        // returns 0 and leaves the count at 1.
        return deletedCount++
    }

    fun addUpdated(): Int {
        return updatedCount++
    }

    fun addError(): Int {
        return errorCount++
    }

    fun add(otherResult: CloudSearchReindexResult): CloudSearchReindexResult {
        // Sums into the receiver and leaves otherResult unchanged; returning this lets totals be
        // folded across many results.
        this.deletedCount += otherResult.deletedCount
        this.updatedCount += otherResult.updatedCount
        this.errorCount += otherResult.errorCount
        return this
    }

    override fun toString(): String {
        return "${CloudSearchReindexResult::class.java.simpleName}:(Deleted:${
                deletedCount.format()}, Updated:${updatedCount.format()}, Error:${errorCount.format()})"
    }

    companion object {
        @JvmStatic fun forError(): CloudSearchReindexResult {
            return CloudSearchReindexResult(errorCount = 1)
        }
    }
}
