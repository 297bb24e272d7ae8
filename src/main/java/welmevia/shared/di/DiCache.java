/*
 * Holds request-modifier factories keyed by target tuple and turns them into modifiers for one
 * request. getModifiersAndEffectPath follows path rewrites until none changes the path, collecting
 * every modifier it meets on the way. effectAdaptor then lets those modifiers adjust the adaptor
 * that was found, and getAlternate offers the first differing fallback path.
 */
package welmevia.shared.di;

import welmevia.shared.collection.MultiValueMap;
import welmevia.shared.collection.Pair;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public final class DiCache {

	/**
	 * Multi-valued, so several factories can target the same key.
	 */
	private MultiValueMap<DiKeyTuple, DiRequestModifierFactory> modifierFactoryCache = new MultiValueMap<DiKeyTuple, DiRequestModifierFactory>();

	public DiCache() {
	}

	public void registerModifiers(String namespace, List<DiRequestModifierFactory> modifierFactories) {
		for(DiRequestModifierFactory factory : modifierFactories) {
			modifierFactoryCache.put(factory.getTarget().prefixNamespace(namespace), factory);
		}

	}

	public void merge(DiCache cache) {
		modifierFactoryCache.putAll(cache.modifierFactoryCache);
	}

	public List<DiRequestModifier> getModifiers(DiPathedTuple path) {
		List<DiRequestModifierFactory> factoryList = modifierFactoryCache.getList(path);
		List<DiRequestModifier> modifiers = new ArrayList<DiRequestModifier>(factoryList.size());
		// Each matching factory makes one new modifier for this exact path, in the order the list
		// returns.
		for(DiRequestModifierFactory factory : factoryList) {
			modifiers.add(factory.newModifier(path));
		}

		return modifiers;
	}

	public Pair<DiPathedTuple, List<DiRequestModifier>> getModifiersAndEffectPath(DiPathedTuple path) {
		List<DiRequestModifier> modifiers = new LinkedList<DiRequestModifier>();
		boolean pathChanged;
		// Each round applies only the first modifier that changes the path, and the next round
		// loads the modifiers for the new path. For example, an alias from "db" to "database"
		// changes the path once. The second round finds nothing that changes "database", and the
		// modifiers from both rounds are returned with the final path.
		do {
			List<DiRequestModifier> localModifierList = getModifiers(path);
			modifiers.addAll(localModifierList);
			pathChanged = false;
			for(DiRequestModifier modifier : localModifierList) {
				DiPathedTuple newPath = modifier.effectPath(path);
				// A null or equal path counts as no change.
				if(newPath != null && !newPath.equals(path)) {
					pathChanged = true;
					path = newPath;
					break;
				}
			}
		} while(pathChanged);

		return Pair.newInstance(path, modifiers);
	}

	@SuppressWarnings("Duplicates")
	public static DiPathedAdaptor effectAdaptor(Iterable<DiRequestModifier> modifiers, DiPathedAdaptor adaptor) {
		// With no adaptor there is nothing to modify, so null is passed straight through.
		if(adaptor == null) {
			return null;
		}

		for(DiRequestModifier modifier : modifiers) {

			DiPathedAdaptor last = adaptor;
			adaptor = modifier.effectAdaptor(adaptor);
			// A modifier that returns null leaves the previous adaptor in place, so each modifier
			// sees the result of the one before it.
			if(adaptor == null) {
				adaptor = last;
			}
		}
		return adaptor;
	}

	public static DiPathedTuple getAlternate(Iterable<DiRequestModifier> modifiers, DiPathedTuple path) {
		for(DiRequestModifier modifier : modifiers) {
			DiPathedTuple newPath = modifier.alternatePath(path);
			// The first modifier offering a path different from the request wins; the result is
			// null when none does.
			if(newPath != null && !newPath.equals(path)) {
				return newPath;
			}
		}
		return null;
	}


}
