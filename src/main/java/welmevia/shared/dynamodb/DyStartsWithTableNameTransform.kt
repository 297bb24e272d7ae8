/*
 * Prefixes table names by matching them against dotted start strings in the order they were added,
 * and falls back to a default prefix when none match.
 */
package welmevia.shared.dynamodb

import java.util.LinkedList

class DyStartsWithTableNameTransform: DyTableNameTransform {

    var defaultPrefix: String? = null
    val rules = LinkedList<Pair<String, String>>()
    fun addStartsWithToPrefix(startWith: String, prefix: String) {
        if (startWith == "*") {
            defaultPrefix = prefix
        } else {
            // A dot is appended, so the rule "a" to "p" maps "a.users" to "p.a.users" but leaves
            // "ab" unchanged.
            rules.add("$startWith." to prefix)
        }
    }

    override fun translateTableName(name: String): String {
        rules.forEach { (lookup, prefix) ->
            if (name.startsWith(lookup)) {
                return "$prefix.$name"
            }
        }
        defaultPrefix?.let {
            return "$it.$name"
        }
        return name
    }
}
