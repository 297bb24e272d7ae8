/*
 * Converts values of one type to and from SModel through a single Transform, wrapping results in
 * nodes from the given builder. Serialization passes through values that are already nodes or
 * models without using the transform. The text overloads only add a SerializerSyntax step on top
 * of the SModel ones. Deserialization turns reflection and cast failures into TransformExceptions
 * that name the transform.
 */
package welmevia.shared.serialization;

import welmevia.shared.node.SModel;
import welmevia.shared.node.SNode;
import welmevia.shared.node.SNodeBuilder;
import welmevia.shared.reflect.ReflectionException;
import welmevia.shared.transform.Transform;
import welmevia.shared.transform.TransformException;
import welmevia.shared.util.StringUtil;

import java.io.Serializable;

/** Serialize/Deserialize a single type SNode<->T */
public class TypeSerializer<T> implements Serializable {

    private final SNodeBuilder builder;
    private final Transform<T, SModel> transform;

    public TypeSerializer(SNodeBuilder builder, Transform<T, SModel> transform) {
        this.builder = builder;
        this.transform = transform;
    }

    public Class<T> getType(){
        return transform.getSourceType();
    }

    public SNodeBuilder getBuilder() {
        return builder;
    }

    public String serialize(SerializerSyntax syntax, T instance) throws TransformException {
        final SModel model = serialize(instance);
        return syntax.serialize(model);
    }

    public SModel serialize(T instance) throws TransformException {
        final SNode node = serializeToNode(instance);
        return node.getModel();
    }

    public SNode serializeToNode(T instance) throws TransformException {

        // Null becomes a node around the shared NULL model and never reaches the transform.
        if (instance == null) {
            return builder.wrap(SModel.NULL);
        }

        // A node is returned unchanged and a model is only wrapped, so already-serialized input
        // skips the transform.
        if (instance instanceof SNode) {
            return (SNode) instance;
        }

        if (instance instanceof SModel) {
            return builder.wrap((SModel) instance);
        }

        try {
            final SModel model = transform.fromSource(instance);
            return builder.wrap(model);
        } catch (ClassCastException ex) {
            throw new ClassCastException(String.format("Expected %s Got %s, for %s",
                    transform.getSourceType().getSimpleName(),
                    instance == null?"NULL": instance.getClass().getSimpleName(),
                    StringUtil.toStringDebug(instance)));
        }
    }

    public T deserialize(SModel model) throws TransformException {
        try {
            return transform.toSource(model);
        } catch (ReflectionException ex) {
            throw new TransformException(String.format("%s ReflectionException: %s", transform, ex.getMessage()), ex);
        } catch (ClassCastException ex) {
            throw new TransformException(String.format("%s Cast Error: %s", transform, ex.getMessage()), ex);
        }
    }

    public T deserialize(SNode node) throws TransformException {

        // A null node yields null, not the conversion of the NULL model.
        if (node == null) {
            return null;
        }

        return deserialize(node.getModel());
    }

    public T deserialize(SerializerSyntax syntax, String input) throws TransformException {
        final SModel model = syntax.deserialize(input);
        return deserialize(model);
    }
}
