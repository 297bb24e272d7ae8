package welmevia.shared.collection;

import java.util.List;

/**
 * Array and list sources both yield chunks through the same ChunkIterator contract.
 */
public abstract class ChunkIterators {
	
	public static<T> ChunkIterator<T> iterator(T[] arr, int chunkSize) {
		return new ArrayChunkIterator(arr, chunkSize);
	}

	public static<T> ChunkIterator<T> iterator(List<T> list, int chunkSize) {
		return new ListChunkIterator(list, chunkSize);
	}

}
