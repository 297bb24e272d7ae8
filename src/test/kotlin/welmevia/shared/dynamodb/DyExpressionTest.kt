/*
 * Tests how DynamoDB condition sets turn into expression text with aliased attribute names and
 * values. built() renders a set against a fresh alias set and tags each value with its type, S, N
 * or B, so the maps can be compared as plain strings.
 */
package welmevia.shared.dynamodb

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import welmevia.shared.transform.TransformDiContext

class DyExpressionTest {
    private fun built(set: DyExpressionSet<*>): Triple<String, Map<String, String>, Map<String, String>> {
        val aliases = DyExpressionAliasSet()
        val text = set.buildExpression(aliases)
        // A value with s set is tagged S and one with n set is tagged N; anything else is shown by
        // its bool.
        return Triple(text, aliases.attributeMap, aliases.valueMap.mapValues { (_, v) -> v.s?.let { "S:$it" } ?: v.n?.let { "N:$it" } ?: "B:${v.bool}" })
    }

    @Test
    fun `conditions are joined by AND, an or() set is one OR group, names and values are aliased once`() {
        val set = DyExpressionSet.simple()
        set.where("a").eq("x")
        set.or().apply { where("b").lt(3); where("a").gt(3) }
        set.where("c").eqOrNull(null)
        set.where("d").beginsWith("x")
        val (text, names, values) = built(set)
        // a keeps #p0 inside the OR group, x is :v0 for both eq and begins_with, and 3 is :v1 for
        // both lt and gt, so equal names and values share one alias. eqOrNull(null) becomes
        // attribute_not_exists.
        assertEquals("(#p0 = :v0) AND ((#p1 < :v1) OR (#p0 > :v1)) AND (attribute_not_exists(#p2)) AND (begins_with(#p3, :v0))", text)
        assertEquals(mapOf("#p0" to "a", "#p1" to "b", "#p2" to "c", "#p3" to "d"), names)
        assertEquals(mapOf(":v0" to "S:x", ":v1" to "N:3"), values)
    }

    @Test
    fun `empty sets, also empty OR groups, add nothing`() {
        val set = DyExpressionSet.simple()
        set.or()
        // An OR group with no conditions leaves the set empty and adds no clause.
        assertTrue(set.isEmpty())
        set.where("a").exists()
        assertFalse(set.isEmpty())
        assertEquals("(attribute_exists(#p0))", built(set).first)
        // The debug form shows names in backticks in place of aliases.
        assertEquals("(attribute_exists(`a`))", set.toStringDebug())
    }

    @Test
    fun `a wrapped set maps columns to names and values to column data in the same list`() {
        val set = DyExpressionSet.simple()
        // Through the mapping handler, the column supplies its attribute name, count, and turns
        // the string 7 into a number. The plain where below joins the same AND list and continues
        // the alias numbering.
        set.wrap(DyMappingHandler(TransformDiContext.LOCATOR)).where(Items.COUNT).eq("7")
        set.where("plain").eq(true)
        val (text, names, values) = built(set)
        assertEquals("(#p0 = :v0) AND (#p1 = :v1)", text)
        assertEquals(mapOf("#p0" to "count", "#p1" to "plain"), names)
        assertEquals(mapOf(":v0" to "N:7", ":v1" to "B:true"), values)
    }

    @Test
    fun `key conditions carry each value in the order given`() {
        fun values(c: DyCondition) = c.attribute to c.condition.attributeValueList.map { it.n ?: it.s }
        assertEquals("a" to listOf("1", "2", "3"), values(DyConditionFactory("a").within(1, 2, 3)))
        assertEquals("a" to listOf("x", "y"), values(DyConditionFactory("a").between("x", "y")))
        // The transform is applied to the value before it is stored, here as a string.
        assertEquals("a" to listOf("N:2"), values(DyConditionFactory("a").withTransform { "N:$it" }.eq(2)))
    }
}
