/*
 * Static helpers that produce TypedTransformFactory objects: one wraps a single Transform, one
 * fixes source and result classes onto an untyped TransformFactory, and invert swaps the type
 * parameters so an S-to-R factory becomes R-to-S.
 */
package welmevia.shared.transform;

public class TransformFactories {

    public static <S, R> TypedTransformFactory<S, R> wrap(Transform<S, R> transform) {
        return new TransformWrappedTypedFactory<>(transform);
    }

    public static <S, R> TypedTransformFactory<S, R> wrap(Class<S> sourceType, Class<R> resultType, TransformFactory factory) {
        return new TransformFactoryTyper<>(sourceType, resultType, factory);
    }

    public static <S, R> TypedTransformFactory<R, S> invert(TypedTransformFactory<S, R> factory) {
        return new InvertedTypedTransformFactory<>(factory);
    }

}
