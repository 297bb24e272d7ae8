package welmevia.shared.transform

/**
 * Predefined Transformations
 *
 */
public object Transformations {

    /**
     * Returns the shared Transformation which uses direct transformation to desired type.
     *
     * @return Direct Transformation
     */
    public fun direct(): Transformation = Transformation.DIRECT

    /**
     * Constructs new Transformation witch uses [factory] to lookup [Transform] that is used for actual transformation.
     *
     * @param factory [TransformFactory] that produces [Transform] instances for given type conversion
     * @return New factory based Transformation
     */
    public fun forFactory(factory: TransformFactory): Transformation = object : Transformation {

        @Suppress("UNCHECKED_CAST")
        @Throws(TransformException::class)
        override fun transform(transformer: Transformer, input: Any?, type: Class<out Any>): Any? {
            // A null input has no class, so Any is used as the source type for the factory lookup.
            val c = input?.javaClass ?: Any::class.java
            // The unchecked cast means a transform that does not fit the input fails only when
            // fromSource runs. A factory with no transform for the types fails here.
            val transform = factory.toTransform(transformer, c, type) as Transform<Any, Any>?
                ?: throw TransformException("No transform found (${c.simpleName} -> ${type.simpleName})")
            return transform.fromSource(input)
        }

    }
}
