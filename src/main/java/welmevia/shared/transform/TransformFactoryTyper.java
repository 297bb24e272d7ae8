/*
 * Adapts an untyped TransformFactory to TypedTransformFactory. The constructor's classes go to the
 * superclass, while each toTransformChecked call passes its own transformer and classes unchanged
 * to the wrapped factory and returns that result, which may be null.
 */
package welmevia.shared.transform;

import org.jetbrains.annotations.NotNull;

public class TransformFactoryTyper<S,R> extends TypedTransformFactory<S,R> {
    private final TransformFactory factory;


    public TransformFactoryTyper(Class<S> sourceType, Class<R> resultType, TransformFactory factory) {
        super(sourceType, resultType);
        this.factory = factory;
    }

    @Override
    public Transform toTransformChecked(@NotNull Transformer transformer, @NotNull Class sourceType, @NotNull Class resultType) {
        return factory.toTransform(transformer, sourceType, resultType);
    }
}
