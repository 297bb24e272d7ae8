/*
 * Implemented by types that can turn themselves into a DynamoDB AttributeValue.
 */
package welmevia.shared.dynamodb

import com.amazonaws.services.dynamodbv2.model.AttributeValue

interface DyAttributeValue {
    fun toAttributeValue(): AttributeValue
}
