/*
 * Hands out one shared serializer for every request, whatever the manager and requested type.
 */
package welmevia.shared.serialization.old;

public class SingletonSerializerFactory implements SerializerFactory {
    private final StringSerializer serializer;

    public SingletonSerializerFactory(StringSerializer serializer) {
        this.serializer = serializer;
    }

    public <T> StringSerializer<T> getSerializer(SerializationManager manager, Class<T> type) {
        return serializer;
    }
}
