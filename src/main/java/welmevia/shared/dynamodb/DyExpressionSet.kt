package welmevia.shared.dynamodb

import java.util.LinkedList

/**
 * Conditions of a filter or write condition, joined by AND (or by OR in a set made by or()). Names
 * and values pass through the value handler, then through the alias set as #p0 / :v0 placeholders.
 * A wrapped set adds to the same list through its own handler.
 */
class DyExpressionSet<T>(
        val valueHandler: DyValueHandler<in T, String>,
        val joiner: String = "AND",
        private val expressions: MutableList<DyExpression> = LinkedList()) : DyExpression {

    companion object {
        @JvmStatic
        fun simple(): DyExpressionSet<String> = DyExpressionSet(DySimpleValueHandler())
    }

    fun <U> wrap(valueHandler: DyValueHandler<in U, T>): DyExpressionSet<U> {
        return DyExpressionSet(DyValueHandlerPair(valueHandler, this.valueHandler), joiner, expressions)
    }

    fun add(expression: DyExpression): DyExpressionSet<T> {
        expressions += expression
        return this
    }

    fun where(attribute: T): DyExpressionBuilder<T, DyExpressionSet<T>> {
        return DyExpressionBuilder(attribute, valueHandler) { add(it) }
    }

    /**
     * The returned set is one condition of this set; its own conditions are joined by OR.
     */
    fun or(): DyExpressionSet<T> {
        return DyExpressionSet(valueHandler, "OR").also { expressions += it }
    }

    fun isEmpty(): Boolean = expressions.all { it is DyExpressionSet<*> && it.isEmpty() }

    fun isNotEmpty(): Boolean = !isEmpty()

    override fun buildExpression(aliasSet: DyExpressionAliasFactory): String {
        return expressions
                .filter { !(it is DyExpressionSet<*> && it.isEmpty()) }
                .joinToString(" $joiner ") { "(${it.buildExpression(aliasSet)})" }
    }

    fun toStringDebug(): String = buildExpression(DyDebuggingExpressionAliasSet())

    override fun toString(): String = toStringDebug()
}
