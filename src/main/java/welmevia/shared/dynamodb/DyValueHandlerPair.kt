/*
 * Chains two handlers: first converts the attribute and value, then second converts both again,
 * receiving the attribute as first produced it.
 */
package welmevia.shared.dynamodb

class DyValueHandlerPair<in O, I, out F>(val first: DyValueHandler<O, I>, val second: DyValueHandler<I, F>) : DyValueHandler<O, F> {

    override fun handleValue(attribute: O, value: Any?): Any? {
        return second.handleValue(first.handleAttribute(attribute), first.handleValue(attribute, value))
    }

    override fun handleAttribute(attribute: O): F {
        return second.handleAttribute(first.handleAttribute(attribute))
    }

}
