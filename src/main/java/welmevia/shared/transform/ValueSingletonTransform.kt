/*
 * Ties one fixed instance to a fixed prefix string. Any non-null source maps to the prefix, and
 * toSource gives the instance back only for a matching value.
 */
package welmevia.shared.transform

public class ValueSingletonTransform<S : Any, R : Any>(public val instance: S, public var prefix: String) :
    Transform<S, R> {

    @Suppress("UNCHECKED_CAST")
    override fun fromSource(instance: S?): R? {
        if (instance == null) return null
        // The source's content is ignored, so only null versus non-null matters.
        return prefix as R
    }

    @Suppress("UNCHECKED_CAST")
    override fun toSource(value: R?): S? {
        // A match is judged by the value's text, so any value whose toString equals the prefix
        // returns the instance.
        if (value?.toString() == prefix) return instance
        else return null
    }


    override fun getSourceType(): Class<S> = instance.javaClass

    @Suppress("UNCHECKED_CAST")
    override fun getResultType(): Class<R> = String::class.java as Class<R>

    override fun toString(): String {
        return "ValueInstance($prefix)"
    }
}
