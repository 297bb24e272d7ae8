package welmevia.shared.collection;

import java.util.Collection;

/**
 * A collection with a fixed capacity, which bufferSize reports.
 */
public interface Buffer<E> extends Collection<E> {

	/** Remove top of buffer */
	E remove();

	/** Size limit of the buffer, not the number of elements held */
	int bufferSize();

	/** View the first element of the buffer */
	E getFirst();
	
	/** If possible sort the collection */
	void sort();

}
