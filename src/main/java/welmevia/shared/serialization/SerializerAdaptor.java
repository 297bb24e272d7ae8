package welmevia.shared.serialization;

import welmevia.shared.node.SNode;
import welmevia.shared.node.SNodeBuilder;
import welmevia.shared.transform.TransformException;

/**
 * SerializerAdaptor is a fast Serializing interface that directly transforms
 * objects from Object<->SNode. Objects by default use Transform<T, SModel>
 */
public interface SerializerAdaptor<T> {

    /**
     * SerializerAdaptorTransform calls getModel() on the returned node, so a non-null instance
     * must yield a node.
     */
    SNode serialize(SNodeBuilder builder, T instance) throws TransformException;

    T deserialize(SNode node) throws TransformException;

}
