package welmevia.shared.dynamodb

/**
 * Builds one condition on an attribute and hands it to forExpression, whose result is returned.
 * The attribute and value go through the value handler when the condition is made.
 */
class DyExpressionBuilder<T, R>(
        val attribute: T,
        val valueHandler: DyValueHandler<in T, String>,
        val forExpression: (DyExpression) -> R) {

    private fun compare(op: String, value: Any?): R {
        val name = valueHandler.handleAttribute(attribute)
        val data = valueHandler.handleValue(attribute, value)
        return forExpression(object : DyExpression {
            override fun buildExpression(aliasSet: DyExpressionAliasFactory): String =
                    "${aliasSet.attributeAlias(name)} $op ${aliasSet.valueAlias(data)}"
        })
    }

    private fun function(function: String, vararg values: Any?): R {
        val name = valueHandler.handleAttribute(attribute)
        val data = values.map { valueHandler.handleValue(attribute, it) }
        return forExpression(object : DyExpression {
            override fun buildExpression(aliasSet: DyExpressionAliasFactory): String =
                    "$function(${(listOf(aliasSet.attributeAlias(name)) + data.map { aliasSet.valueAlias(it) }).joinToString(", ")})"
        })
    }

    fun eq(value: Any?) = compare("=", value)
    fun lt(value: Any) = compare("<", value)
    fun gt(value: Any) = compare(">", value)
    fun beginsWith(value: Any) = function("begins_with", value)
    fun exists() = function("attribute_exists")
    fun notExists() = function("attribute_not_exists")

    /**
     * A null value requires the attribute to be absent.
     */
    fun eqOrNull(value: Any?) = if (value == null) notExists() else eq(value)
}
