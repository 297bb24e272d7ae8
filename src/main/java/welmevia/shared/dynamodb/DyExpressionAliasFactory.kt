/*
 * Supplies the text that expressions use in place of values and attribute names.
 */
package welmevia.shared.dynamodb

interface DyExpressionAliasFactory {
    fun valueAlias(value: Any?): String
    fun attributeAlias(attribute: String): String
}
