/*
 * Exposes a string serializer as a Transform to String, unwrapping SerializedString on the way out
 * and turning DeserializeException into TransformException on the way back.
 */
package welmevia.shared.serialization.old;

import welmevia.shared.transform.Transform;
import welmevia.shared.transform.TransformException;

class SerializerTransformAdaptor<T> implements Transform<T, String> {
    private final StringSerializer<T> serializer;
    private final Class<T> type;

    public SerializerTransformAdaptor(StringSerializer<T> serializer, Class<T> type) {
        this.serializer = serializer;
        this.type = type;
    }

    public Class<T> getSourceType() {
        return type;
    }

    public Class<String> getResultType() {
        return String.class;
    }

    public String fromSource(T instance) {
        SerializedString serialized = serializer.serialize(instance);
        // A null serialized result maps to a null string instead of failing in getString.
        if (serialized == null) {
            return null;
        }
        return serialized.getString();
    }

    public T toSource(String value) throws TransformException {
        try {
            return serializer.deserialize(value);
        } catch (DeserializeException ex) {
            // Only the message is carried over; the original exception is not attached as the
            // cause.
            throw new TransformException(ex.getMessage());
        }
    }
}
