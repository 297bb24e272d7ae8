/*
 * Pairs an entry position, made of the absolute index and the page number inherited from
 * PageEntryRef, with its loaded element. Moving an entry yields a new PageEntry that keeps the
 * same element at the new position, and equality and hashing combine all three values, so two
 * entries match only if position, page and element all match.
 */
package welmevia.shared.collection.page;

/**
 * Encapsulates an entry in a page together with its element.
 *
 * @param <T> the database element type to load
 */
public final class PageEntry<T> extends PageEntryRef {

    // may contain mutable state
    private final T element;

    /**
     * Copies only the position out of the given ref, so a bare ref from PageMath.getRefForIndex,
     * or an entry holding another element type, can be paired with a new element.
     */
    public PageEntry(PageEntryRef entry, T element) {
        this(entry.getIndex(), entry.getPageNo(), element);
    }

    public PageEntry(int index, int pageNo, T element) {
        super(index, pageNo);
        this.element = element;
    }

    /**
     * Overrides the ref version so that the element survives a move and the result is still a
     * PageEntry; IdListPageSet.moveToIndex casts the moved result back to the caller's type and
     * relies on this.
     */
    @Override
    public PageEntry<T> move(int index, int pageNo) {
        return new PageEntry<T>(index, pageNo, element);
    }

    public T getElement() {
        return element;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PageEntry pageEntry = (PageEntry) o;

        if (index != pageEntry.index) return false;
        if (pageNo != pageEntry.pageNo) return false;
        // Element may be null; two null elements are equal.
        if (element != null ? !element.equals(pageEntry.element) : pageEntry.element != null) return false;

        return true;
    }

    /**
     * Uses the same three fields as equals; for example index 2, page 0 and a null element give 2,
     * then 31*2+0 = 62, then 31*62+0 = 1922.
     */
    @Override
    public int hashCode() {
        int result = index;
        result = 31 * result + pageNo;
        result = 31 * result + (element != null ? element.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("PageEntry");
        sb.append("{index:").append(index);
        sb.append(", pageNo:").append(pageNo);
        sb.append(", item:").append(element);
        sb.append('}');
        return sb.toString();
    }
}
