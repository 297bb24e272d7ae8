/*
 * An alias factory that writes values inline as debug strings and wraps attribute names in
 * backticks, so expressions read as plain text.
 */
package welmevia.shared.dynamodb

import welmevia.shared.string.extensions.toDebugString

class DyDebuggingExpressionAliasSet: DyExpressionAliasFactory{

    override fun valueAlias(value: Any?): String {
        return value.toDebugString()
    }

    override fun attributeAlias(attribute: String): String {
        return  "`$attribute`"
    }

}
