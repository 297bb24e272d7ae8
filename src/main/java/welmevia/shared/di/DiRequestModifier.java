/*
 * Hooks that can rewrite a request path, change its adaptor, or supply an alternate path.
 */
package welmevia.shared.di;

public interface DiRequestModifier {

    public DiPathedTuple effectPath(DiPathedTuple keyTuple);

    public DiPathedAdaptor effectAdaptor(DiPathedAdaptor adaptor);

    public DiPathedTuple alternatePath(DiPathedTuple originPath);
}
