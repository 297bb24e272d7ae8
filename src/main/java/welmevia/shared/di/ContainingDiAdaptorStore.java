/*
 * Declares registration of an alias from an original key and type to a new key.
 */
package welmevia.shared.di;

public interface ContainingDiAdaptorStore {

	void registerAlias(String originalKey, Class type, String newKey);
}
