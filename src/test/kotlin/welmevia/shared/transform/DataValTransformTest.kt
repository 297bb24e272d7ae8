/*
 * Checks the DataVal mapping of the data class Item. Its constructor parameters and the note
 * property become keys of an SModelMap, the object comes back equal after Json.serialize and
 * Syntax.JSON.deserialize, and a missing key leaves a property at its default. The last test
 * checks that a factory transformation that finds no transform throws TransformException.
 */
package welmevia.shared.transform

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import welmevia.shared.json.Json
import welmevia.shared.node.SModel
import welmevia.shared.node.SModelMap
import welmevia.shared.serialization.Syntax
import java.util.Date

@DataVal
data class Item(@DataVal(name = "id") val id: String,
                @DataVal(name = "count") val count: Int = 1,
                @DataVal(name = "tags") val tags: List<String>,
                @DataVal(name = "created") val created: Date?) {
    /**
     * note lies outside the constructor, so it is set as a property. The tests show that "hi"
     * survives the round trip and that the default "none" stays when the key is absent.
     */
    @DataVal(name = "note")
    var note: String? = "none"
}

class DataValTransformTest {
    @Test
    fun `an object with DataVal round-trips through SModel and JSON`() {
        val item = Item("a1", 3, listOf("x", "y"), Date(1_700_000_000_000L)).apply { note = "hi" }
        val model = TransformUtil.transformTo(item, SModel::class.java) as SModelMap
        assertEquals(setOf("id", "count", "tags", "created", "note"), model.keys)
        val json = Json.serialize(item)
        val back = TransformUtil.transformTo(Syntax.JSON.deserialize(json), Item::class.java)
        // Data class equality compares only the constructor properties, so note needs the separate
        // check below.
        assertEquals(item, back)
        assertEquals("hi", back.note)
    }

    @Test
    fun `a setter property whose key is missing keeps its default`() {
        val model = TransformUtil.transformTo(Item("a1", 3, listOf("x"), null), SModel::class.java) as SModelMap
        model.remove("note")
        assertEquals("none", TransformUtil.transformTo(model, Item::class.java).note)
    }

    @Test
    fun `a factory transformation with no transform for the types fails with TransformException`() {
        assertThrows<TransformException> {
            // The factory lambda returns null for any pair of types; here it is asked to turn the
            // String "x" into a Thread.
            Transformations.forFactory { _, _, _ -> null }.transform(TransformDiContext.LOCATOR, "x", Thread::class.java)
        }
    }
}
