package welmevia.shared.collection.page;

/**
 * Helper to provide standard operations which are used by both {@link PageSet} and {@link Page} implementations.
 * Does not do any range-checking, and method behaviour should be known before use, especially those applied to base 0.
 * <p/>
 * Note: does not care about look-around or skip operations, although more functionality can be added in subclasses.
 */
public class PageMath {

    /**
     * Does no range checks. Callers build a new instance per call so the counts are current.
     */
    private int itemCount;
    private int itemsPerPage;

    /**
     * Constructs a PageMath based on given values
     *
     * @param itemCount    number of total elements to page over
     * @param itemsPerPage number of items each page can hold
     */
    public PageMath(int itemCount, int itemsPerPage) {
        this.itemCount = itemCount;
        this.itemsPerPage = itemsPerPage;
    }

    /**
     * The number of pages needed to hold the elements given by itemCount.
     *
     * @return 0 if no elements, otherwise more
     */
    public int getPageCount() {
        // Ceiling division: 23 items at 10 per page gives 3, 20 gives 2, 0 gives 0. A page size of
        // 0 throws ArithmeticException.
        return itemCount / itemsPerPage + ((itemCount % itemsPerPage) > 0 ? 1 : 0);
    }

    /**
     * Get the element index for the first entry on a page.
     *
     * @param pageNo page
     * @return the absolute index of the first entry on the page
     */
    public int getPageStartIndex(int pageNo) {
        // Page 2 at size 10 starts at 20, whether or not that many items exist.
        return pageNo * itemsPerPage;
    }

    /**
     * Get a PageEntryRef for the given index, based on settings in this PageMath instance.
     *
     * @param index absolute index
     * @return entry reference at given index
     */
    public PageEntryRef getRefForIndex(int index) {
        return new PageEntryRef(index, getPageNoForIndex(index));
    }

    /**
     * Get the physical last valid element index for a page
     *
     * @param pageNo page index
     * @return the last index on the page, except if no items fit the page, in which case the last element index
     *         on the data set is returned
     */
    public int getPageLastInsertIndex(int pageNo) {
        int endIndex = (pageNo + 1) * itemsPerPage;
        // A full page returns its last index: page 0 of 25 items at size 10 gives 9. A partial
        // last page returns itemCount: page 2 of 23 gives 23.
        if (itemCount < endIndex) {
            endIndex = itemCount;
        } else {
            endIndex--;
        }
        return endIndex;
    }

    /**
     * Get the exclusive bound for beyond last valid physical index for a page
     *
     * @param pageNo page index
     * @return the first inserted beyond the last index on the page, except if no items fit the page, in which case
     *         the bound of the data set is returned
     */
    public int getPageEndBound(int pageNo) {
        int endIndex = (pageNo + 1) * itemsPerPage;
        // Exclusive end. Page 2 of 23 items at size 10 gives 23. Page 5 also gives 23, which is
        // below its start of 50.
        if (itemCount < endIndex) {
            endIndex = itemCount;
        }
        return endIndex;
    }

    /**
     * Get the page number which will contain the given element index.
     *
     * @param index absolute element index in the full data set
     * @return the page number which will contain the given index
     */
    public int getPageNoForIndex(int index) {
        // Equals index / itemsPerPage for index 0 or more: 9 gives 0 and 10 gives 1 at size 10.
        // Index -1 gives -1.
        return ((index + 1) / itemsPerPage + (((index + 1) % itemsPerPage) > 0 ? 1 : 0)) - 1;
    }

    /**
     * Where the given index will be located starting from 0.
     *
     * @param index absolute index
     * @return position of index from 0+ on a page
     */
    public int getPosOnPageForIndex(int index) {
        // Index 23 at size 10 gives 3.
        return index % itemsPerPage;
    }

    public int getItemCount() {
        return itemCount;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public int getItemsPerPage() {
        return itemsPerPage;
    }

    public void setItemsPerPage(int itemsPerPage) {
        this.itemsPerPage = itemsPerPage;
    }
}
