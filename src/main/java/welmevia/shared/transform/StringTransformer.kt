/*
 * Converts values by taking their string form and parsing it into the requested class through
 * StringUtil.convert.
 */
package welmevia.shared.transform

import welmevia.shared.util.StringUtil

/**
 * Implementation of a transformer that only can transform strings to/from
 * other primitive types
 */
class StringTransformer : Transformer {

    /**
     * Class.newInstance needs an accessible no-argument constructor on the class.
     */
    override fun <T : Any?> getInstance(type: Class<T>): T {
        return type.newInstance()
    }

    /**
     * Never returns null. Both directions call transformTo with the class captured here.
     */
    override fun <S : Any?, R : Any?> findTransform(sourceType: Class<S>, resultType: Class<R>): Transform<S, R>? {
        return object : AbstractTransform<S, R>(sourceType, resultType) {
            override fun fromSource(instance: S): R? {
                return transformTo(instance, resultType)
            }

            override fun toSource(value: R): S? {
                return transformTo(value, sourceType)
            }
        }
    }

    override fun <S : Any?, R : Any?> transformTo(source: S, resultType: Class<R>): R? {
        try {
            // A null source reaches convert as a null string. An IllegalArgumentException from
            // parsing is rethrown as a TransformException.
            return StringUtil.convert(source?.toString(), resultType)
        } catch (ex: IllegalArgumentException) {
            throw TransformException(ex)
        }
    }

    companion object {
        @JvmField
        val INSTANCE = StringTransformer()
    }
}
