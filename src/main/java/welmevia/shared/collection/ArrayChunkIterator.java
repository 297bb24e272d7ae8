/*
 * Iterates an array in pieces: the constructor builds every chunk list up front with
 * ArrayUtil.chunkToList, next hands them out in order, and getChunkIndex gives the array offset of
 * the last returned chunk.
 */
package welmevia.shared.collection;

import java.util.List;

public class ArrayChunkIterator<T> implements ChunkIterator<T> {
    private final List<T>[] listArray;
    private final int chunkSize;
    private int pos = -1;

    public ArrayChunkIterator(T[] sourceArray, int chunkSize) {
        this.listArray = ArrayUtil.chunkToList(sourceArray,chunkSize);
        this.chunkSize = chunkSize;
    }

    @Override
    public boolean hasNext() {
        return pos + 1 < listArray.length;
    }

    @Override
    public int getChunkIndex() {
        // With chunkSize 10, after the second next() pos is 1, giving offset 10.
        return pos * chunkSize;
    }

    @Override
    public List<T> next() {
        pos++;
        return listArray[pos];
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
