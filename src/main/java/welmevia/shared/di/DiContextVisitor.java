/*
 * Adaptor visitor that is also told about each context's namespace and inner store.
 */
package welmevia.shared.di;

public interface DiContextVisitor extends DiAdaptorVisitor {

	void visitContext(String namespace, InnerDiAdaptorStore store);

}
