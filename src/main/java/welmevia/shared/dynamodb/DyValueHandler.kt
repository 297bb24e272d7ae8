/*
 * Converts an attribute and its value, each independently of the other.
 */
package welmevia.shared.dynamodb

interface DyValueHandler<in A, out B> {

    fun handleValue(attribute: A, value: Any?): Any?

    fun handleAttribute(attribute: A): B

}
