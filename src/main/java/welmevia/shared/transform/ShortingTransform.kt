/*
 * Wraps a transform so that a value already of the target type is returned unchanged by a cast,
 * and only other values reach the inner transform.
 */
package welmevia.shared.transform

import welmevia.shared.reflect.ReflectUtil

class ShortingTransform<S, R>(
    val inner: Transform<S, R>
) : PartialTransform<S, R> {

    /**
     * Direction support follows the inner transform when it is partial; a plain transform counts
     * as supporting both directions.
     */
    override fun hasFromSourceConvertion(): Boolean = if (inner is PartialTransform<*, *>) inner.hasFromSourceConvertion() else true

    override fun hasToSourceConvertion(): Boolean = if (inner is PartialTransform<*, *>) inner.hasToSourceConvertion() else true

    override fun getSourceType(): Class<S>? = inner.sourceType

    override fun getResultType(): Class<R>? = inner.resultType

    @Throws(TransformException::class)
    override fun fromSource(instance: S): R? {
        if (ReflectUtil.isInstance(inner.resultType, instance)) {
            @Suppress("UNCHECKED_CAST")
            return instance as R
        }
        return inner.fromSource(instance)
    }

    @Throws(TransformException::class)
    override fun toSource(value: R): S? {
        if (ReflectUtil.isInstance(inner.sourceType, value)) {
            @Suppress("UNCHECKED_CAST")
            return value as S
        }
        return inner.toSource(value)
    }

}
