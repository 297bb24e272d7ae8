package welmevia.shared.collection;

import java.util.Iterator;
import java.util.List;

/** iterates over a collection in chunks of a fixed size, each chunk returned as a List; a chunk may hold fewer items than the chunk size */
public interface ChunkIterator<T> extends Iterator<List<T>> {
	/** Returns the index of the chunk being returned */
	int getChunkIndex();
}
