/*
 * Two-way text mapping for one type, where only reading may throw a checked DeserializeException.
 */
package welmevia.shared.serialization.old;

public interface StringSerializer<T> {
    
    public SerializedString serialize(T instance);
    public T deserialize(String input) throws DeserializeException;
}
