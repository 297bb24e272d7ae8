/*
 * Converts an instance found under a key into destType, and may fail transiently.
 */
package welmevia.shared.di;

public interface DiConverter {

	Object convert(String key, Object instance, Class destType) throws DiTransientException;
}
