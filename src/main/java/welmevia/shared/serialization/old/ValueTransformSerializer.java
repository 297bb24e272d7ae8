/*
 * Serializes in two steps: a Transform converts the value to an intermediate object, then a
 * secondary StringSerializer turns that object into text. The secondary serializer is either given
 * directly or looked up by the manager for the transform's result type. Reading runs the same
 * steps in reverse order.
 */
package welmevia.shared.serialization.old;

import welmevia.shared.transform.Transform;
import welmevia.shared.transform.TransformException;

public class ValueTransformSerializer implements StringSerializer<Object> {

    private final Transform<Object, Object> valueTransform;
    private final StringSerializer<Object> secondarySerializer;

    public ValueTransformSerializer(SerializationManager manager, Transform<Object, Object> valueTransform) {
        // The secondary serializer is chosen once, at construction, from the transform's declared
        // result type.
        this(valueTransform, manager.requireSerializer(valueTransform.getResultType()));
    }
    
    public ValueTransformSerializer(Transform<Object, Object> valueTransform, StringSerializer<Object> secondarySerializer) {
        this.valueTransform = valueTransform;
        this.secondarySerializer = secondarySerializer;
    }
    
    @Override
    public SerializedString serialize(Object instance) {
        try {
            Object value = valueTransform.fromSource(instance);
            return secondarySerializer.serialize(value);
        } catch (TransformException ex) {
            // serialize cannot declare a checked exception, so a TransformException is rethrown
            // unchecked.
            throw new RuntimeException(ex);
        }
    }

    @Override
    public Object deserialize(String input) throws DeserializeException {
        Object value = secondarySerializer.deserialize(input);
        // A null intermediate value skips toSource and reads back as null. For example, with a
        // NullSerializer as the secondary serializer, every input reads back as null.
        if (value == null)
            return null;
        try {
            return valueTransform.toSource(value);
        } catch (TransformException ex) {
            throw new DeserializeException(ex);
        }
    }
}
