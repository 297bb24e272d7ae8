/*
 * Redirects requests for an alias key and type to the original key. DiCache files the factory
 * under its target, passed through prefixNamespace with the registration namespace. For each
 * matching request, newModifier cuts the alias key off the end of the requested key to recover
 * that namespace. It returns a modifier whose effectPath rewrites the key to the namespace joined
 * with originalKey.
 */
package welmevia.shared.di;

public class DiAliasRequestModifierFactory implements DiRequestModifierFactory {


	private final String originalKey;
	private final DiKeyTuple target;


	public DiAliasRequestModifierFactory(String originalKey, Class type, String newKey) {
		this.originalKey = originalKey;
		this.target = new DiKeyTuple(newKey, type);
	}

	@Override
	public DiKeyTuple getTarget() {
		return target;
	}

	@Override
	public DiRequestModifier newModifier(DiPathedTuple path) {
		final String namespace;
		// With a null alias key, the whole requested key is the namespace; otherwise the alias's
		// length is cut from the end. For example, a request for "app.db" with alias "db" has
		// length 6 minus 2, which leaves "app.".
		if(target.getKey() == null) {
			namespace = path.getKey();
		} else {
			namespace = path.getKey().substring(0, path.getKey().length() - target.getKey().length());
		}

		return new DiAliasRequestModifier(namespace);
	}

	private class DiAliasRequestModifier implements DiRequestModifier {

		final String namespace;

		private DiAliasRequestModifier(String namespace) {
			// An empty namespace, as when the requested key equals the alias, is stored as null so
			// that DiUtil.join receives no namespace.
			if(namespace.length() == 0) {
				this.namespace = null;
			} else {
				this.namespace = namespace;
			}
		}

		@Override
		public DiPathedTuple effectPath(DiPathedTuple path) {
			// The requested key is replaced, and the rest of the path is kept through newKey.
			return path.newKey(DiUtil.join(namespace, originalKey));
		}

		@Override
		public DiPathedAdaptor effectAdaptor(DiPathedAdaptor adaptor) {
			return adaptor;
		}

		@Override
		public DiPathedTuple alternatePath(DiPathedTuple path) {
			return null;
		}

		@Override
		public String toString() {
			return String.format("Alias:%s/\"%s\"->%s/\"%s\"<%s>", namespace, target.getKey(), namespace, originalKey, target.getType());
		}
	}

	@Override
	public String toString() {
		return String.format("Alias:\"%s\"->\"%s\"<%s>", target.getKey(), originalKey, target.getType());
	}
}
