package welmevia.shared.transform;

import org.jetbrains.annotations.NotNull;

/**
 * Wraps a Transform instance so that it can be listed by a TransformLocator as a factory
 */
public class TransformWrappedTypedFactory<S, R> extends TypedTransformFactory<S, R> {

    private final Transform<S, R> transform;

    public TransformWrappedTypedFactory(Transform<S, R> transform){
        // The factory's bounds come from the wrapped transform, so toTransform checks requests
        // against its types.
        super(transform.getSourceType(), transform.getResultType());
        this.transform = transform;
    }

    @Override
    public Transform toTransformChecked(@NotNull Transformer transformer, @NotNull Class sourceType,
                                        @NotNull Class resultType){
        // The same instance is returned whatever narrower types were requested.
        return transform;
    }
}
