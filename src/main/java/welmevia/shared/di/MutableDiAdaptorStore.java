/*
 * Adaptor store that also accepts injected keyed values and constructor arguments.
 */
package welmevia.shared.di;

public interface MutableDiAdaptorStore extends DiAdaptorStore {

  void inject(String key, Object value);

  void args(Object[] args);

}
