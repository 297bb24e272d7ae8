package welmevia.shared.io.filestore;

import java.util.Iterator;
import java.util.List;

/**
 * One page of a listing, with the offset that resumes the listing after it (null at the end).
 */
public class ListWithOffset<T> implements Iterable<T> {
    private final List<T> list;
    private final String nextOffset;

    public ListWithOffset(List<T> list, String nextOffset) {
        this.list = list;
        this.nextOffset = nextOffset;
    }

    public boolean hasNext() {
        return nextOffset != null;
    }

    public String getNextOffset() {
        return nextOffset;
    }

    @Override
    public Iterator<T> iterator() {
        return list.iterator();
    }
}
