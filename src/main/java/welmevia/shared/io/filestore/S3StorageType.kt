/*
 * Holds an object's storage class and its restore state. An empty value means there is no class,
 * "glacier" marks archived storage, and any non-null restore expiration date counts as restored.
 */
package welmevia.shared.io.filestore

import welmevia.shared.util.DateUtil

import java.util.Date

class S3StorageType(
    val value: String,
    val restoreExpirationDate: Date? = null,
    val isRestoreInProgress: Boolean = false
) {

    val isNull = value.isEmpty()
    val isGlacier = "glacier" == value

    companion object {
        @JvmField
        val NULL = S3StorageType("", null, false)
    }

    fun isActive() = isRestored() || !isGlacier
    /**
     * Only archived objects that are neither restored nor mid-restore need restoring; e.g.
     * "glacier" with a null expiration and no restore in progress gives true.
     */
    fun needsRestoring(): Boolean = if (isNull) false
    else if (isRestoreInProgress) false
    else if (isRestored()) false
    else isGlacier

    fun isRestored() = restoreExpirationDate != null

    override fun toString() = when {
        isNull -> ""
        restoreExpirationDate == null -> "StorageType($value)"
        else -> {
            "StorageType($value, ${if (isRestoreInProgress) "Restore-In-Progress" else "Restored"}, restore expires ${DateUtil.toStringFilenameVerbose(
                restoreExpirationDate
            )})"
        }
    }
}
