/*
 * Implemented by types that can give a DynamoDB attribute name.
 */
package welmevia.shared.dynamodb

interface DyAttributeName {
    fun toAttributeName(): String
}
