/*
 * Adapts a Transform between a value and String: fromSource writes the text and toSource reads it
 * back. Null input is returned as null without calling the transform. If reading fails, one
 * fallback is tried: the first String-producing transform that TransformUtil lists for the same
 * source type after skipping the list's first entry. Its result is returned directly, and its
 * failure or the lack of any candidate ends in a DeserializeException.
 */
package welmevia.shared.serialization.old;

import welmevia.shared.transform.Transform;
import welmevia.shared.transform.TransformException;
import welmevia.shared.transform.TransformUtil;

import java.util.List;

public class TransformSerializer<T> implements StringSerializer<T> {

    private final Transform<T, String> transform;

    public TransformSerializer(Transform<T, String> transform) {
        this.transform = transform;
    }
    
    @Override
    public SerializedString serialize(T instance) {
        try {
            String value = transform.fromSource(instance);
            return new SerializedString(value);
        } catch (TransformException ex) {
            // serialize cannot declare a checked exception, so a TransformException is rethrown as
            // RuntimeException.
            throw new RuntimeException(ex);
        }
    }

    @Override
    public T deserialize(String input) throws DeserializeException {
        if (input == null)
            return null;
        try {
            return transform.toSource(input);
        } catch (TransformException ex) {
            try {
                // fall back to the other String transforms of the source type, skipping the first one
                List<Transform<T, ?>> transforms = TransformUtil.findTransforms(transform.getSourceType());
                boolean isFirst = true;
                for (Transform<T, ?> other : transforms) {
                    if (isFirst) {
                        isFirst = false;
                        continue;
                    }
                    // Only the first later entry whose result type is String is tried. If it
                    // throws, the outer catch reports that error instead of the original one.
                    if (other.getResultType().equals(String.class))
                        return (T) ((Transform) other).toSource(input);
                }
                throw new DeserializeException(ex);
            } catch (TransformException ex2) {
                throw new DeserializeException(ex2);
            }
        }
    }
}
