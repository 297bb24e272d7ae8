package welmevia.shared.collection.page;

import welmevia.shared.dao.DaoIOException;

import java.util.List;

/**
 * Extension to {@link IdListPageSet}, where the data set-id returned is the entire entry, and for which a single id lookup would
 * return the same value.
 */
public class ListPageSet<T> extends IdListPageSet<T> {

    /**
     * Constructs a ListPageSet backed by a passed list initial data set, with a <b>fixed</b> page size.
     *
     * @param initialIds the initial set of entries for which a single entry id load would have returned the entry itself
     * @param pageSize     the number of items a single page can hold
     */
    public ListPageSet(List<?> initialIds, int pageSize) {
        // Ids are the elements themselves, so this unchecked cast relies on the list already
        // holding T values.
        super((List<Object>) initialIds, pageSize, new PassThroughLoader<T>());
    }

    private static class PassThroughLoader<T> implements PageLoader<T> {

        @Override
        public List<T> load(List<Object> ids) throws DaoIOException {
            // Returns the very list it gets. getPage passes a fresh copy, so a page's elements
            // never alias current.
            return (List<T>) ids;
        }
    }
}
