/*
 * Tests a property's field type and reads its value cast to a requested type.
 */
package welmevia.shared.reflect;

public interface FieldBasedProperty {
    boolean hasFieldOfType(Class type);

    <T> T getFieldValue(Object instance, Class<T> type);
}
