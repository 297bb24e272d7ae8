/*
 * Adds null handling around another serializer: null objects serialize to null, and null, empty or
 * whitespace-only strings deserialize to null.
 */
package welmevia.shared.serialization.old;

public class SerializerWrapper<T> implements StringSerializer<T> {
    private final StringSerializer<T> serializer;

    public SerializerWrapper(StringSerializer<T> serializer) {
        this.serializer = serializer;
    }

    public SerializedString serialize(T instance) {
        if (instance == null) {
            return null;
        }
        return serializer.serialize(instance);
    }

    public T deserialize(String input) throws DeserializeException {
        if (input == null) {
            return null;
        }
        // The trimmed text is what reaches the inner serializer, so "  42 " arrives as "42".
        input = input.trim();
        if (input.length() == 0) {
            return null;
        }
        return serializer.deserialize(input);
    }
}
