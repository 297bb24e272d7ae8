/*
 * Checks that StringDelta.from turns a ref's change between snapshots into its old and new values,
 * and gives null when nothing changed.
 */
package welmevia.studio.audit

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import welmevia.shared.collection.SnapshotRef

class StringDeltaTest {
    @Test
    fun `StringDelta from a changed and an unchanged ref`() {
        val ref = SnapshotRef<String?>("draft").apply { initialSnapshot() }
        ref.setValue("final")
        ref.saveSnapshot()
        assertEquals(StringDelta("draft", "final"), StringDelta.from(ref))
        // Saving again without a new value is expected to give no delta.
        ref.saveSnapshot()
        assertNull(StringDelta.from(ref))
    }
}
