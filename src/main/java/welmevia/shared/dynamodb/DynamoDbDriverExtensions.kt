/*
 * Converts any Kotlin value to a DynamoDB AttributeValue by checking its runtime type in a fixed
 * order. Model types delegate to their own converters, and anything unrecognised falls back to its
 * string form.
 */
package welmevia.shared.dynamodb

import com.amazonaws.services.dynamodbv2.model.AttributeValue

import welmevia.shared.dynamodb.dyext.modelToAttributeValue
import welmevia.shared.node.SModel
import welmevia.shared.node.SNode
import welmevia.shared.util.DateUtil

import java.util.Date
import java.util.LinkedList

fun Any?.toAttributeValue(): AttributeValue {
    return when (this) {
        // Null becomes an explicit NULL attribute rather than an empty value.
        null -> AttributeValue()
            .withNULL(true)

        is AttributeValue -> this

        is DyAttributeValue -> this.toAttributeValue()

        is SModel -> this.modelToAttributeValue()

        is SNode -> this.model.modelToAttributeValue()

        is Number -> AttributeValue()
            .withN(this.toString())

        is Date -> AttributeValue()
            .withS(DateUtil.toStringISO8601(this))

        is Boolean -> AttributeValue()
            .withBOOL(this)

        is Array<*> -> when {
            // String arrays become a string set. The numeric arrays below become a number set of
            // their toString forms, so arrayOf(1L, 2L) gives NS ["1", "2"].
            this.isArrayOf<String>() -> AttributeValue()
                .withSS((this as Array<String>).toList())

            this.isArrayOf<Int>() -> AttributeValue()
                .withNS(this.map { it.toString() }.toList())

            this.isArrayOf<Long>() -> AttributeValue()
                .withNS(this.map { it.toString() }.toList())

            this.isArrayOf<Float>() -> AttributeValue()
                .withNS(this.map { it.toString() }.toList())

            this.isArrayOf<Double>() -> AttributeValue()
                .withNS(this.map { it.toString() }.toList())

            this.isArrayOf<Number>() -> AttributeValue()
                .withNS(this.map { it.toString() }.toList())

            // DynamoDB has no boolean set, so booleans go into a list of BOOL values.
            this.isArrayOf<Boolean>() -> AttributeValue()
                .withL(this.map { AttributeValue().withBOOL(it as Boolean) }.toList())

            else -> AttributeValue()
                .withSS(this.map { it.toString() }.toList())
        }

        is Iterable<*> -> AttributeValue()
            .withSS(this.mapTo(LinkedList()) { it.toString() })

        else -> if (this.toString().isNotEmpty()) {
            // Other objects are stored by their toString; an empty string yields NULL instead.
            AttributeValue()
                .withS(this.toString())
        } else {
            AttributeValue()
                .withNULL(true)
        }
    }
}
