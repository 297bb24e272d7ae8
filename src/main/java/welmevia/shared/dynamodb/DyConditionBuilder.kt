/*
 * Builds a DynamoDB Condition on one attribute from a comparison operator and its operands, then
 * hands it to the forCondition callback, whose result each operator method returns. Operands pass
 * through the transform, set fluently with withTransform, before toAttributeValue converts them.
 */
package welmevia.shared.dynamodb

import com.amazonaws.services.dynamodbv2.model.ComparisonOperator
import com.amazonaws.services.dynamodbv2.model.Condition

open class DyConditionBuilder<T>(
    val attribute: String,
    val forCondition: (DyCondition)->T
) {
    var transform: (Any)->Any = { it }
    fun withTransform(transform: (Any)->Any): DyConditionBuilder<T> {
        this.transform = transform
        return this
    }

    /**
     * Each operand is transformed, then converted. isNull and isNotNull pass no operands, so their
     * value list is empty. Changing transform affects only later calls.
     */
    protected fun toCondition(op: ComparisonOperator, vararg values: Any): T {
        val attributes = values.toList().map {
            transform(it).toAttributeValue()
        }
        val condition =
            Condition().withComparisonOperator(op).withAttributeValueList(attributes)

        val dyCondition = DyCondition(attribute,condition)
        return forCondition(dyCondition)
    }


    fun eq(value: Any) = toCondition(ComparisonOperator.EQ, value)
    fun lt(value: Any) = toCondition(ComparisonOperator.LT, value)
    fun le(value: Any) = toCondition(ComparisonOperator.LE, value)
    fun gt(value: Any) = toCondition(ComparisonOperator.GT, value)
    fun ge(value: Any) = toCondition(ComparisonOperator.GE, value)
    fun within(vararg values: Any) = toCondition(ComparisonOperator.IN, *values)
    /**
     * low and high are passed in that order as the two BETWEEN operands.
     */
    fun between(low: Any, high: Any) = toCondition(ComparisonOperator.BETWEEN, low, high)
    fun beginsWith(value: Any) = toCondition(ComparisonOperator.BEGINS_WITH, value)
    fun contains(value: Any) = toCondition(ComparisonOperator.CONTAINS, value)
    fun isNotNull() = toCondition(ComparisonOperator.NOT_NULL)
    fun isNull() = toCondition(ComparisonOperator.NULL)
}
