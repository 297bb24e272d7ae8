/*
 * Serves values from a ConfigSet as adaptors of a DI store, reading the set through a Ref at each
 * lookup. A request for a ConfigSet type is answered by the first set in the getNext chain that
 * matches. Keyed requests for String or DataNode read the key from the current set, and visits
 * walk a dotted path through the set's data tree. Shutdown resets the Ref when it is Resetable.
 */
package welmevia.shared.di;

import welmevia.shared.collection.DataNode;
import welmevia.shared.collection.Ref;
import welmevia.shared.collection.Resetable;
import welmevia.shared.concurrent.Cached;
import welmevia.shared.config.ConfigSet;
import welmevia.shared.node.SModels;
import welmevia.shared.util.SString;
import welmevia.shared.util.StringUtil;

import java.util.concurrent.atomic.AtomicInteger;

public class ConfigSetDiAdaptorStore extends AbstractDiAdaptorStore {

	/**
	 * Shared by all instances; each constructor call takes the next value, so names come out as
	 * ConfigSetDiAdaptorStore.1, .2 and so on in creation order.
	 */
	private static final AtomicInteger counter = new AtomicInteger(0);
	private final Ref<ConfigSet> configSetCached;
	private final int id;

	public ConfigSetDiAdaptorStore(ConfigSet configSet) {
		this(new Cached(configSet));

	}

	public ConfigSetDiAdaptorStore(Ref<ConfigSet> configSetCached) {
		this.configSetCached = configSetCached;
		this.id = counter.incrementAndGet();
	}

	@Override
	public String getName() {
		return getClass().getSimpleName() + "." + id;
	}

	@Override
	public DiPathedAdaptor _getByPathAndType(DiPathedTuple path) {
		// Any ConfigSet subtype request ignores the key. The chain is walked from the current set
		// through getNext, and the first instance of the requested type wins; the result is null
		// when none matches.
		if(ConfigSet.class.isAssignableFrom(path.getType())) {
			ConfigSet configSet = configSetCached.get();
			do {
				if(path.getType().isInstance(configSet)) {
					return new DiPathedAdaptor(path, new DiInstanceScope(configSet), null, null);
				}
			} while((configSet = configSet.getNext()) != null);
			return null;
		}

		String key = path.getKey();
		// The keyed lookups below need a key that StringUtil.isEmpty accepts; otherwise no adaptor
		// is returned.
		if(StringUtil.isEmpty(key)) {
			return null;
		}

		if(String.class.equals(path.getType())) {
			ConfigSet configSet = configSetCached.get();
			String value = configSet.getValue(key);
			// A missing value gives no adaptor, rather than an adaptor wrapping null.
			if(value == null) {
				return null;
			} else {
				return new DiPathedAdaptor(path, new DiInstanceScope(value), null, null);
			}
		} else if(DataNode.class.isAssignableFrom(path.getType())) {
			ConfigSet configSet = configSetCached.get();
			// hasValue is checked first, so a missing key returns null instead of wrapping
			// whatever asData yields for it.
			if(!configSet.hasValue(key)) {
				return null;
			} else {
				DataNode value = configSet.asData(path.getKey());
				return new DiPathedAdaptor(path, new DiInstanceScope(value), null, null);
			}

		}

		// Any other requested type gets no adaptor from this store.
		return null;
	}

	@Override
	public boolean _visitByKey(DiPathedTuple path, DiAdaptorVisitor visitor) {
		// The namespace and key are combined with a dot separator, then split back on dots and
		// walked from the root node that asData returns for the empty key.
		String key = StringUtil.combine(path.getNamespace(), ".", path.getKey());
		DataNode dataNode = configSetCached.get().asData("");
		DataNode node = dataNode.path(SString.wrap(key).split("."));
		// A missing node ends the visit with false. A leaf passes its raw value and a subtree
		// passes its SModels model, and both are reported to the visitor as String.class.
		if(node.isNull()) {
			return false;
		} else if(node.isValue()) {
			return visitor.visitAdaptor(path.getNamespace(), path.getKey(), String.class,
					new DiInstanceScope(node.raw()), null);
		} else {
			return visitor.visitAdaptor(path.getNamespace(), path.getKey(), String.class,
					new DiInstanceScope(SModels.toModel(node.raw())), null);
		}
	}

	@Override
	public void _shutdown(DiSession session, String namespace) {
		// A Ref that is not Resetable is left as it is.
		if(configSetCached instanceof Resetable) {
			((Resetable)configSetCached).reset();
		}
	}

	@Override
	public DiCache _registration(String namespace) {
		return super._registration(namespace);
	}

	@Override
	public void _registrationWithSession(DiSession session, String namespace) {
		super._registrationWithSession(session, namespace);
	}
}
