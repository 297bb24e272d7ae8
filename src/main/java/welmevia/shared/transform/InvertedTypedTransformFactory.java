/*
 * Factory yielding the reverse of another factory's transforms, registered under that factory's
 * swapped source and result types.
 */
package welmevia.shared.transform;

import org.jetbrains.annotations.NotNull;

public class InvertedTypedTransformFactory<S, R> extends TypedTransformFactory<R, S> {

    private final TypedTransformFactory<S, R> factory;

    public InvertedTypedTransformFactory(TypedTransformFactory<S, R> factory) {
        super(factory.getResultType(), factory.getSourceType());
        this.factory = factory;
    }

    @Override
    public Transform toTransformChecked(@NotNull Transformer transformer, @NotNull Class sourceType, @NotNull Class resultType) {
        // Swaps the requested types back before asking the wrapped factory, then inverts its
        // transform; a null answer means none and is passed on as null.
        Transform transform = factory.toTransform(transformer, resultType, sourceType);
        if (transform == null) {
            return null;
        }
        return new InvertTransform(transform);
    }
}
