/*
 * Checks that JSON text parses into typed values and serializes back to exactly the same string,
 * that malformed input throws JsonParserException, and that JsonSerializerSyntax keeps fractions.
 * The last two tests cover DataCallSyntax: empty and named maps, positional keys, a nested first
 * entry, null entries and escaped quotes and backslashes.
 */
package welmevia.shared.json

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import welmevia.shared.node.SModel
import welmevia.shared.node.SModelList
import welmevia.shared.node.SModelMap
import welmevia.shared.node.SModelString
import welmevia.shared.node.SModelNumber
import welmevia.shared.serialization.DataCallSyntax
import welmevia.shared.serialization.JsonSerializerSyntax

class JsonTest {
    /**
     * Escaped quotes in both a key and a value, a number of each kind, a nested null and a mixed
     * list; serialization must rebuild this string exactly, key order included.
     */
    private val text = """{"na\"me":"a \"q\"","n":5,"f":1.5,"ok":true,"list":[1,null,"x"],"nested":{"k":null}}"""

    @Test
    fun `JSON parses and writes back the same document`() {
        val json = Json.deserialize(text)
        assertEquals("a \"q\"", json["na\"me"].asString())
        assertEquals(5, json["n"].asInt())
        assertEquals(1.5, json["f"].asDouble())
        assertTrue(json["ok"].asBoolean())
        // asStrings leaves out the null element, so [1,null,"x"] gives "1" and "x".
        assertEquals(listOf("1", "x"), json["list"].asStrings())
        // Missing keys, even when chained, give a null node instead of throwing.
        assertTrue(json["nested"]["k"].isNull() && json["missing"]["deeper"].isNull())
        assertEquals(text, json.serialize())
        assertEquals(text, JsonObject.fromString(text).serialize())
    }

    @Test
    fun `malformed JSON and unclosed containers fail with JsonParserException`() {
        assertThrows<JsonParserException> { Json.deserialize("""{"a":1""") }
        assertThrows<JsonParserException> { Json.deserialize("""[1,2""") }
        assertThrows<JsonParserException> { Json.deserialize("""{"a" 1}""") }
        // Empty input gives a null node rather than an error.
        assertTrue(Json.deserialize("").isNull())
    }

    @Test
    fun `a fraction read by the serializer syntax keeps its value`() {
        val map = JsonSerializerSyntax().deserialize("""{"n":2.5}""") as SModelMap
        assertEquals(2.5, (map["n"] as SModelNumber).doubleValue)
    }

    @Test
    fun `an empty map written in the data call syntax reads back empty`() {
        val named = SModelMap().apply { name = "cmd" }
        assertEquals("()", DataCallSyntax.serialize(SModelMap()))
        assertTrue((DataCallSyntax.deserialize("()") as SModelMap).isEmpty())
        // A named map with no entries keeps its name, and keysNoName does not count the name.
        assertTrue((DataCallSyntax.deserialize(DataCallSyntax.serialize(named)) as SModelMap).let { it.keysNoName.isEmpty() && it.name == "cmd" })
        // "(,)" holds two empty positional entries, keyed #0 and #1.
        assertEquals(listOf("#0", "#1"), (DataCallSyntax.deserialize("(,)") as SModelMap).keysNoName.sorted())
    }

    @Test
    fun `data call text keeps a nested first entry, writes null as nothing and reads quotes and backslashes back`() {
        val list = SModelList.of(SModelList.of(SModelString("a")), SModel.NULL, SModelString("O'Brien"), SModelString("C:\\dir"))
        val text = DataCallSyntax.serialize(list)
        // A nested list is written in brackets, null as nothing between commas, and an apostrophe
        // or backslash with a leading backslash.
        assertEquals("[[a],,O\\'Brien,C:\\\\dir]", text)
        // The null entry reads back as an empty string.
        assertEquals(listOf(listOf("a"), "", "O'Brien", "C:\\dir"), (DataCallSyntax.deserialize(text) as SModelList).map { (it as? SModelList)?.map { i -> i.stringValue } ?: it.stringValue })
        // In f((x),y) the first argument is itself a map whose #0 is x, and the second argument is
        // y.
        val call = DataCallSyntax.deserialize("f((x),y)") as SModelMap
        assertEquals(listOf("x", "y"), listOf((call["#0"] as SModelMap)["#0"].stringValue, call["#1"].stringValue))
    }
}
