package welmevia.shared.dynamodb

import com.amazonaws.services.dynamodbv2.model.AttributeDefinition
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * The callback runs only when the whole string matches, not on a partial find.
 */
internal fun Pattern.matchesMatcher(test: String, onMatch: (Matcher) -> Unit) {
    val matcher = matcher(test)
    if (matcher.matches()) onMatch(matcher)

}

internal fun Pattern.matches(test: String, onMatch: (Array<String>) -> Unit): Boolean {
    val matcher = matcher(test)
    return if (matcher.matches()) {
        // Index 0 is the whole match, so groups[1] is the first capture group.
        val groups = (0..matcher.groupCount()).map { matcher.group(it)!! }.toTypedArray()
        onMatch(groups)
        true
    } else {
        false
    }
}

/**
 * Duplicates are judged by attribute name only; the attribute type is ignored.
 */
internal fun MutableCollection<AttributeDefinition>.addIfNew(item: AttributeDefinition) =
        if (count { it.attributeName.equals(item.attributeName) } == 0) add(item) else false

/**
 * The action runs before the add, and only when the item is absent.
 */
internal inline fun <T> MutableCollection<T>.addIfNew(item: T, action: () -> Unit) =
        if (contains(item)) false else {
            action()
            this.add(item)
            true
        }
