/*
 * Interface for building a Transform on demand for a requested source and result class, given the
 * Transformer doing the lookup; a null result means no transform fits.
 */
package welmevia.shared.transform;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TransformFactory {

    @Nullable
    Transform toTransform(@NotNull Transformer transformer, @NotNull Class sourceType, @NotNull Class resultType);


    /**
     * Delegates straight to transformer.findTransform, so it returns whatever the transformer
     * resolves, including null.
     */
    TransformFactory SIMPLE = new TransformFactory() {
        @Override
        public Transform toTransform(@NotNull Transformer transformer, @NotNull Class sourceType, @NotNull Class resultType) {
            return transformer.findTransform(sourceType,resultType);
        }
    };
}
