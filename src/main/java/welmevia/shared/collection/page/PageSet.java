package welmevia.shared.collection.page;

import welmevia.shared.dao.DaoIOException;

import java.util.List;

/**
 * A paging data set, which wraps a collection of values in pages based on a given page size.
 *
 * @param <T> the type of element in the page
 */
public interface PageSet<T> {

    /**
     * Change the number of entries supported by any page.
     *
     * @param pageSize new number of elements on a page
     * @return page set containing the same data as this, with an updated page size
     */
    PageSet<T> alterPageSize(int pageSize);

    /**
     * Get the number of elements any page can at most hold.
     *
     * @return the number of elements a single page can hold
     */
    int getPageSize();

    /**
     * Get the total number of entries in the page set, regardless of the number per page
     *
     * @return the total number of entries stored in this data set
     */
    int getEntryCount();

    /**
     * Get the total number of pages, taking number of entries and items per page into account
     *
     * @return number of pages
     */
    int getPageCount();

    /**
     * Test if the page set has any elements
     *
     * @return true if this set has no elements, otherwise false
     */
    boolean isEmpty();

    /**
     * Get the entry at a given index.
     *
     * @param index the absolute index
     * @return entry at the given index
     */
    PageEntry<T> getByIndex(int index) throws DaoIOException;

    /**
     * Get elements for the requested page.
     *
     * @param pageNo the page to select
     * @return loaded entries for the page
     */
    Page<T> getPage(int pageNo) throws DaoIOException;

    /**
     * Remove the entry on the given physical index.
     *
     * @param index element to remove
     */
    void remove(int index);

    /**
     * Move the entry as last on the provided page. If the page is not empty, it will be located after the last entry on the page. The
     * index passed to this method is not reused, ie. the entry will not directly replace the existing entry on the last position, but
     * instead be placed after it.
     *
     * @param pageNo target page
     * @param entry  the entry ref to remove and move to target page
     * @return the new entry ref as positioned on the target page
     */
    PageEntryRef moveToPageEnd(int pageNo, PageEntryRef entry);

    /**
     * Move the entry as first on the provided page. If the page is not empty, it will be located first on the page, as the first
     * entry seen starting from 0 on the page.
     *
     * @param pageNo target page
     * @param entry  the entry ref to move to target page
     * @return the new entry ref as positioned on the target page, ie. always first
     */
    PageEntryRef moveToPageBegin(int pageNo, PageEntryRef entry);

    /**
     * Given a loader for the given type to page over, add an additional element to the page set.
     *
     * @param id to add to the data set
     * @return reference to the newly added entry in this page set
     */
    PageEntryRef addById(Object id);

    /**
     * Get entries that have been updated, added or removed, as defined by operations performed after setup of the data set.
     * If at any use of this method, a new list will be made of available element ids, and its differences with the initial set will
     * be created and output in no guaranteed order.
     *
     * The implementation is expected to perform this in <code>O(n log n)</code> or better, although a random ordering of this list
     * may perform other complexities.
     *
     * @return list of operations and position performed compared to the initial data (which is the data upon page set creation).
     */
    List<PageSetChange> getChangesById();

    /**
     * Reinitialize the page set based on the current data.
     */
    void resetInitial();
}
