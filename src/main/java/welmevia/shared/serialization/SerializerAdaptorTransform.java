/*
 * Adapts a SerializerAdaptor, which works on nodes, to the Transform<T, SModel> contract.
 * Serializing asks the adaptor to build a node with this transform's own builder and returns that
 * node's model. Deserializing wraps the incoming model as a node before handing it to the adaptor.
 */
package welmevia.shared.serialization;

import welmevia.shared.node.SModel;
import welmevia.shared.node.SNode;
import welmevia.shared.node.SNodeBuilder;
import welmevia.shared.transform.AbstractTransform;
import welmevia.shared.transform.TransformException;
import welmevia.shared.transform.Transformer;

public class SerializerAdaptorTransform<T> extends AbstractTransform<T,SModel> {

    private final SerializerAdaptor<T> adaptor;
    private final SNodeBuilder builder;

    public SerializerAdaptorTransform(Transformer transformer, Class<T> sourceType, SerializerAdaptor<T> adaptor) {
        super(sourceType, SModel.class);
        this.adaptor = adaptor;
        this.builder = new SNodeBuilder(transformer);
    }

    @Override
    public SModel fromSource(T instance) throws TransformException {
        // Null never reaches the adaptor; it becomes the shared NULL model.
        if (instance == null) {
            return SModel.NULL;
        }
        return adaptor.serialize(builder, instance).getModel();
    }

    @Override
    public T toSource(SModel value) throws TransformException {
        final SNode node = builder.wrap(value);
        return adaptor.deserialize(node);
    }
}
