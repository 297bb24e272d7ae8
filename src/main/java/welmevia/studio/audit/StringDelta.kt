/*
 * Records a string's earlier and current value as a DataVal with the fields prev and value.
 */
package welmevia.studio.audit

import welmevia.shared.collection.SnapshotRef
import welmevia.shared.transform.DataVal
import kotlin.jvm.JvmStatic

@DataVal
data class StringDelta(@DataVal(name = "prev") val prev: String?,
                       @DataVal(name = "value") val value: String?) {
    companion object {
        @JvmStatic
        fun from(ref: SnapshotRef<out String?>): StringDelta? {
            // Returns null unless the reference reports a change; otherwise priorSnapshot becomes
            // prev and get() becomes value.
            return if (ref.wasChanged()) StringDelta(ref.priorSnapshot, ref.get()) else null
        }
    }
}
