/*
 * Supplies transforms from one type to SModel built around a fixed SerializerAdaptor. Each request
 * creates a SerializerAdaptorTransform whose node builder is bound to the requesting transformer.
 */
package welmevia.shared.serialization;

import welmevia.shared.node.SModel;
import welmevia.shared.transform.Transform;
import welmevia.shared.transform.Transformer;
import welmevia.shared.transform.TypedTransformFactory;

import org.jetbrains.annotations.NotNull;

public class SerializerAdaptorTransformFactory<T> extends TypedTransformFactory<T, SModel> {

    private final SerializerAdaptor<T> adaptor;

    public SerializerAdaptorTransformFactory(Class<T> type, SerializerAdaptor<T> adaptor) {
        super(type, SModel.class);
        this.adaptor = adaptor;
    }

    @Override
    public Transform toTransformChecked(@NotNull Transformer transformer, @NotNull Class sourceType, @NotNull Class resultType) {
        // The sourceType passed in here, not the constructor's type, becomes the new transform's
        // source type.
        return new SerializerAdaptorTransform(transformer, sourceType, adaptor);
    }
}
