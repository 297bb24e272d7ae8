/*
 * Attaches a fixed load listener to requests for one target key tuple. newModifier creates an
 * inner NamespacedDiLoadListener that remembers the requesting path's namespace. As a request
 * modifier it leaves the path unchanged, offers no alternate path, and registers itself on the
 * adaptor. When the adaptor loads an instance, it runs the outer listener under a session scoped
 * to that remembered namespace.
 */
package welmevia.shared.di;

public class DiLoadListenerRequestModifier implements DiRequestModifierFactory {
    private final DiKeyTuple target;
    private final DiLoadListener listener;

    public DiLoadListenerRequestModifier(DiKeyTuple target, DiLoadListener listener) {
        this.target = target;
        this.listener = listener;
    }

    public DiKeyTuple getTarget() {
        return target;
    }

    public DiRequestModifier newModifier(DiPathedTuple path) {

        // A separate inner object is made per request path, so each one carries its own origin
        // namespace.
        return new NamespacedDiLoadListener(path.getNamespace());
    }

    public String toString() {
        return String.format("ListenerOn(%s)", target);
    }

    public final class NamespacedDiLoadListener implements DiLoadListener, DiRequestModifier {
        private final String namespace;

        public NamespacedDiLoadListener(String originNamespace) {
            this.namespace = originNamespace;
        }

        @Override
        public DiPathedTuple effectPath(DiPathedTuple keyTuple) {
            return keyTuple;
        }

        public DiPathedAdaptor effectAdaptor(DiPathedAdaptor adaptor) {
            // The same adaptor is changed in place and returned, so the listener fires on that
            // adaptor's loads.
            adaptor.addLoadListener(this);
            return adaptor;
        }

        @Override
        public DiPathedTuple alternatePath(DiPathedTuple keyTuple) {
            // Null signals that this modifier supplies no fallback path.
            return null;
        }

        public Object onLoad(DiSession session, Object instance)
                throws DiTransientException {

            // The wrapped listener sees the session namespaced to the origin of the request, not
            // the session the load ran under.
            DiSession listenerSession = session.namespaced(namespace);
            return listener.onLoad(listenerSession, instance);
        }

        public String toString() {
            // Example: with namespace "app" this renders as "app/ListenerOn(...)"; with no
            // namespace the "app/" prefix is dropped.
            return namespace == null
                    ? DiLoadListenerRequestModifier.this.toString()
                    : namespace + "/" + DiLoadListenerRequestModifier.this.toString();
        }
    }
}
