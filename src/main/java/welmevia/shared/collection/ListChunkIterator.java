/*
 * Splits a list into consecutive sublists of chunkSize elements, the last one possibly shorter;
 * each sublist is a view backed by the source list.
 */
package welmevia.shared.collection;

import java.util.List;

public class ListChunkIterator<T> implements ChunkIterator<T> {
    private final List<T> sourceList;
    private final int chunkSize;
    private final int chunkIndexMax;
    private int chunkIndex = -1;

    public ListChunkIterator(List<T> sourceList, int chunkSize) {
        this.sourceList = sourceList;
        this.chunkSize = chunkSize;

        // Rounds up: 10 elements in chunks of 4 give 3 chunks, covering 0-4, 4-8 and 8-10.
        // chunkSize must be positive; zero throws ArithmeticException here.
        this.chunkIndexMax = sourceList.size()/chunkSize+((sourceList.size()%chunkSize)>0 ? 1 : 0);
    }

    @Override
    public int getChunkIndex() {
        // Element offset of the chunk last returned by next, or -chunkSize before the first call.
        return chunkIndex * chunkSize;
    }

    @Override
    public boolean hasNext() {
        return chunkIndex + 1 < chunkIndexMax;
    }

    @Override
    public List<T> next() {
        chunkIndex++;
        int lower = chunkIndex*chunkSize;
        int upper = lower + chunkSize;
        if (upper>sourceList.size()) upper = sourceList.size();

        return sourceList.subList(lower, upper);
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
