/*
 * Gives InnerDiAdaptorStore a base where every lifecycle hook does nothing, lookups find nothing
 * and there are no nested stores. Registration hands back one DiCache that lives as long as the
 * store, so subclasses override only the hooks they need.
 */
package welmevia.shared.di;

import java.util.Collections;
import java.util.List;

public abstract class AbstractDiAdaptorStore implements InnerDiAdaptorStore {

	/**
	 * Every _registration call returns this same cache, whatever namespace is passed.
	 */
	DiCache cache = new DiCache();

	@Override
	public void visitLocalAdaptors(String namespace, DiAdaptorVisitor visitor) {
	}

	@Override
	public List<NestedDiAdaptorStore> getNested() {
		return Collections.emptyList();
	}

	@Override
	public DiCache _registration(String namespace) {
		return cache;
	}

	@Override
	public void _registrationWithSession(DiSession session, String namespace) {

	}

	@Override
	public void _startup(DiSession session, String namespace) {

	}

	@Override
	public void _shutdown(DiSession session, String namespace) {

	}

	@Override
	public DiPathedAdaptor _getByPathAndType(DiPathedTuple path) {
		return null;
	}

	@Override
	public boolean _visitByKey(DiPathedTuple path, DiAdaptorVisitor visitor) {
		return false;
	}

	@Override
	public boolean _visitAll(String namespace, DiAdaptorVisitor visitor) {
		return false;
	}

	@Override
	public String toStringVerbose(int depth) {
		return toString();
	}


}
