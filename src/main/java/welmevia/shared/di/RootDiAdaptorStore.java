/*
 * Store that accepts a list of request modifier factories per key.
 */
package welmevia.shared.di;

import java.util.List;

public interface RootDiAdaptorStore {

  void registerModifiers(String key, List<DiRequestModifierFactory> modifiers);

}
