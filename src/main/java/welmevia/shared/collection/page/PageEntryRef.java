/*
 * Holds an entry's absolute index in the whole data set together with the page number it fell on
 * when the ref was made. Moving never changes a ref in place: move builds a new one, and PageEntry
 * overrides it so the element is carried along.
 */
package welmevia.shared.collection.page;

/**
 * An immutable reference to an entry in a page.
 */
public class PageEntryRef {

    /**
     * Protected so that PageEntry's equals and hashCode can read the fields directly.
     */
    protected final int index;
    protected final int pageNo;

    public PageEntryRef(int index, int pageNo) {
        this.index = index;
        this.pageNo = pageNo;
    }

    /**
     * The page number is not recomputed here; the caller must supply one that matches the index,
     * as IdListPageSet does with PageMath.getPageNoForIndex.
     */
    public PageEntryRef move(int index, int pageNo) {
        return new PageEntryRef(index, pageNo);
    }

    public int getIndex() {
        return index;
    }

    public int getPageNo() {
        return pageNo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Only refs of the same class compare equal, so equality stays symmetric with subclasses.
        if (o == null || getClass() != o.getClass()) return false;

        PageEntryRef that = (PageEntryRef) o;

        if (index != that.index) return false;
        if (pageNo != that.pageNo) return false;

        return true;
    }

    /**
     * For example, index 5 on page 1 hashes to 31*5+1 = 156.
     */
    @Override
    public int hashCode() {
        int result = index;
        result = 31 * result + pageNo;
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("PageEntryRef");
        sb.append("{index:").append(index);
        sb.append(", pageNo:").append(pageNo);
        sb.append('}');
        return sb.toString();
    }
}
