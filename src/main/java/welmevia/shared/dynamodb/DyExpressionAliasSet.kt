/*
 * Hands out expression placeholders in order of first use: ":vN" for values and "#pN" for
 * attribute names. A repeated name, or a value that converts to an equal AttributeValue, gets its
 * first alias back. attributeMap and valueMap are recomputed through transpose on every read.
 */
package welmevia.shared.dynamodb

import com.amazonaws.services.dynamodbv2.model.AttributeValue

import welmevia.shared.collection.extensions.transpose

import java.util.HashMap

class DyExpressionAliasSet: DyExpressionAliasFactory {
    private val attributeToAlias = HashMap<String, String>(1)
    private val valueToAlias = HashMap<AttributeValue, String>(2)
    val attributeMap get() = attributeToAlias.transpose()
    val valueMap get() = valueToAlias.transpose()
    fun isEmpty(): Boolean {
        return attributeToAlias.isEmpty() && valueToAlias.isEmpty()
    }
    fun isNotEmpty() = !isEmpty()

    override fun valueAlias(value: Any?): String {
        // The candidate alias is computed before the lookup. With two values already stored, a new
        // value gets ":v2", while a repeated value keeps its old alias and the candidate is
        // discarded.
        val alias = ":v${valueToAlias.size}"
        val dyValue = value.toAttributeValue()
        return valueToAlias.getOrPut(dyValue) { alias }
    }

    override fun attributeAlias(attribute: String): String {
        val alias = "#p${attributeToAlias.size}" 
        return attributeToAlias.getOrPut(attribute) { alias }
    }
}
