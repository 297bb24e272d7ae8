package welmevia.shared.transform

import welmevia.shared.string.extensions.head

/**
 * This class takes information about actual [Transform] to use from separated value header.
 *
 * Typically used for cases where actual Transform should be defined based on the content of the value.
 */
public class ValuePrefixedAbstractTransform<S: Any, R: Any>(public val type: Class<S>,
                                                            public val prefixToTransform: Map<String, Transform<S, R>>,
                                                            public val separator: String): Transform<S, R> {

    @Suppress("UNCHECKED_CAST")
    override fun fromSource(instance: S?): R? {
        if(instance == null) return null
        // Prefix keys are ignored here; the first transform in map iteration order whose source
        // type accepts the instance wins.
        val transform = prefixToTransform.values.firstOrNull {
            it.sourceType.isInstance(instance)
        }
        transform?.let { return it.fromSource(instance) }
        throw TransformException("<${type.simpleName}> unknown subtype <${instance.javaClass}>")
    }

    @Suppress("UNCHECKED_CAST")
    override fun toSource(value: R?): S? {
        if(value == null) return null
        // The prefix is read from the text of the value.
        val prefix = value.toString().head(separator, 1, true)
        // An unknown prefix throws instead of returning null.
        prefixToTransform[prefix]?.let { return it.toSource(value) }
        throw TransformException("<${type.simpleName}> unknown prefix \"$prefix\"")
    }


    override fun getSourceType(): Class<S> = type

    @Suppress("UNCHECKED_CAST")
    override fun getResultType(): Class<R> = String::class.java as Class<R>

    override fun toString(): String {
        return "ValueTransform{${type.simpleName}[prefixSep=${separator}]:String}"
    }
}
