/*
 * Looks up the serializer factory that serves a given class.
 */
package welmevia.shared.serialization.old;

public interface SerializerFactoryStore {
    public SerializerFactory getFactory(Class type);
}
