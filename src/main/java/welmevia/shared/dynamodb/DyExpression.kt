/*
 * Renders an expression as text, taking its name and value placeholders from the given alias
 * factory.
 */
package welmevia.shared.dynamodb

interface DyExpression {
    fun buildExpression(aliasSet: DyExpressionAliasFactory): String
}
