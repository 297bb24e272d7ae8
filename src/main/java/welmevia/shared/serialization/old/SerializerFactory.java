/*
 * Supplies a string serializer for a type to the manager that asks for it.
 */
package welmevia.shared.serialization.old;

public interface SerializerFactory {
    public <T> StringSerializer<T> getSerializer(SerializationManager manager, Class<T> type);
}
