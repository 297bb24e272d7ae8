/*
 * Defines the single hook that converts an input to a requested type, plus a shared DIRECT
 * instance that just hands the input back to the given transformer.
 */
package welmevia.shared.transform

/**
 * Transformations are used to transform object to desired types.
 *
 */
public interface Transformation {

    @Throws(TransformException::class)
    public fun transform(transformer: Transformer, input: Any?, type: Class<out Any>): Any?

    public companion object {
        public val DIRECT : Transformation = object : Transformation {
            @Throws(TransformException::class)
            override fun transform(transformer: Transformer, input: Any?, type: Class<out Any>): Any? =
                transformer.transformTo(input, type)
        }
    }

}
