/*
 * Passes values through unchanged and renders an attribute as its toString text.
 */
package welmevia.shared.dynamodb

class DySimpleValueHandler<T> : DyValueHandler<T, String> {
    override fun handleValue(attribute: T, value: Any?) = value
    override fun handleAttribute(attribute: T) = attribute.toString()
}
