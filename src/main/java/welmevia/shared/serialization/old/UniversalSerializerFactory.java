/*
 * Serializer factory that can also say, for a given class, whether it handles it.
 */
package welmevia.shared.serialization.old;

public interface UniversalSerializerFactory extends SerializerFactory {
    public boolean isApplicableTo(Class type); 
}
