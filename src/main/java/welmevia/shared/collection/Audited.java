/*
 * Exposes the elements added, removed and changed as collections.
 */
package welmevia.shared.collection;

import java.util.Collection;

public interface Audited<T> {

	Collection<T> getElementsAdded();
	Collection<T> getElementsRemoved();
	Collection<T> getElementsChanged();

}
