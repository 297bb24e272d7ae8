/*
 * Gives requests for originalKey and type a fallback key. It acts as its own factory and returns
 * this same instance for every path. It leaves the path and adaptor unchanged; only alternatePath
 * swaps in alternateKey, which DiCache.getAlternate offers when it differs from the request.
 */
package welmevia.shared.di;

public class DiKeyAlternateRequestModifier implements DiRequestModifier, DiRequestModifierFactory {


	private final DiKeyTuple target;
	private final String alternateKey;

	public DiKeyAlternateRequestModifier(String originalKey, String alternateKey, Class type) {
		this.target = new DiKeyTuple(originalKey, type);
		this.alternateKey = alternateKey;
	}

	@Override
	public DiKeyTuple getTarget() {
		return target;
	}

	@Override
	public DiRequestModifier newModifier(DiPathedTuple path) {
		return this;
	}

	@Override
	public DiPathedTuple effectPath(DiPathedTuple path) {
		// Returning the path unchanged means DiCache sees no rewrite, so the original key is tried
		// first.
		return path;
	}

	@Override
	public DiPathedAdaptor effectAdaptor(DiPathedAdaptor adaptor) {
		return adaptor;
	}

	@Override
	public DiPathedTuple alternatePath(DiPathedTuple path) {
		return path.newKey(alternateKey);
	}

	@Override
	public String toString() {
		return String.format("Alternate:\"%s\"->\"%s\"<%s>", target.getKey(), alternateKey, target.getType());
	}
}
