/*
 * Callback that receives each visited adaptor's namespace, key, type, scope and store, and returns
 * a boolean result.
 */
package welmevia.shared.di;

public interface DiAdaptorVisitor {

	boolean visitAdaptor(String namespace, String key, Class type, DiScope scope, DiAdaptorStore store);

}
