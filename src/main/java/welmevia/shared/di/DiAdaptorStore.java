/*
 * Declares a store that finds adaptors by key, type and converter locator, visits adaptors by key
 * or all of them, and yields a MutableDiAdaptorStore.
 */
package welmevia.shared.di;

public interface DiAdaptorStore {

	<T> DiPathedAdaptor<T> findAdaptor(String key, Class<T> type, DiConverterLocator converterLocator);

	void visitByKey(String key, DiAdaptorVisitor visitor);

	void visit(DiAdaptorVisitor visitor);

	MutableDiAdaptorStore newMutable();

	Object[] getArgs();
}
