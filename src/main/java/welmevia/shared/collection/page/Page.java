package welmevia.shared.collection.page;

/**
 * The actual page in a {@link PageSet}.
 *
 * @param <T> the type of entries
 */
public interface Page<T> extends Iterable<PageEntry<T>> {
    /**
     * Check if the page is empty, ie. has no elements
     *
     * @return true if no elements exist on this page
     */
    boolean isEmpty();

    /**
     * Get the number of elements contained on this page
     *
     * @return 0 if empty, otherwise more
     */
    int size();

    /**
     * Get the index of the first entry in this page
     *
     * @return 0+ representing the first entry index in this page
     */
    int getStartIndex();

    /**
     * Get the physical page number
     *
     * @return the number of this page, as specified using the page size at the time it was created
     */
    int getPageNumber();

    /**
     * Get the entry as local to this page, where the first entry on a page is at position 0, regardless of the its physical position.
     *
     * @param pos the local position as seen from this page
     * @return the entry on this page
     */
    PageEntry<T> getByLocal(int pos);

    /**
     * Get the entry as seen from the whole data set, ie. the first position by this page, may behave differently depending on the page
     * size used for this page.
     *
     * @param index absolute position in data set
     * @return entry on this page, relative to page start position
     */
    PageEntry<T> getByIndex(int index);

    /**
     * Put the entry at the given local position.
     *
     * @param pos    the local position as seen from this page
     * @param result entry to put at new position
     * @return newly returned data of the passed entry
     */
    PageEntry<T> moveToLocal(int pos, PageEntry<T> result);

    /**
     * Move the entry as seen from the whole data set, such that it is naturally placed on this page before index.
     *
     * @param index  index to place entry at
     * @param result entry to be moved on this page
     * @return the entry newly placed on this page, which may be both on this page and another page
     */
    PageEntry<T> moveToIndex(int index, PageEntry<T> result);

}
