/*
 * Checks how AnnotatedStringParser splits text into a subject and @name(value) annotations. A
 * doubled @ stays a literal @. An alias expands into its annotations, and an annotation whose
 * parenthesis is never closed runs to the end of the text.
 */
package welmevia.shared.annotatedstring

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AnnotatedStringTest {
    @Test
    fun `annotated strings parse into a subject and annotations, aliases expanded`() {
        // In the alias text, $value takes the argument given to @urgent and $$ gives a literal
        // dollar, so @urgent(ops) yields priority high, notify ops and cost $5, and urgent itself
        // is not kept.
        val parser = AnnotatedStringParser().defineAlias("@urgent", "@priority(high) @notify(\$value) @cost(\$\$5)")
        val s = parser.parse("Call mail@@example.com back @due(next friday) @urgent(ops) @private")
        assertEquals("Call mail@example.com back", s.subject)
        assertEquals("next friday", s.getAnnotationValue("due"))
        assertEquals(listOf("high", "ops", "\$5"), listOf("priority", "notify", "cost").map { s.getAnnotationValue(it) })
        assertTrue(s.hasAnnotation("private") && s.getAnnotationValue("private") == null)
        assertFalse(s.hasAnnotation("urgent"))
        // hasOnly holds when every annotation present is among the names given; a listed name that
        // is absent, like unused, does not matter.
        assertTrue(s.hasOnly("due", "priority", "notify", "cost", "private", "unused"))
        assertFalse(s.hasOnly("due"))
        assertEquals("no annotations", parser.parse("no annotations").subject)
        assertNull(parser.parse(null).subject)
    }

    @Test
    fun `an annotation whose parenthesis is never closed takes the rest as its value`() {
        val s = AnnotatedStringParser().parse("Call back @due(next friday")
        assertEquals("Call back", s.subject)
        assertEquals("next friday", s.getAnnotationValue("due"))
    }
}
