/*
 * Forwards every PageSet call unchanged to the wrapped set and adds no behaviour of its own. The
 * class is not final, so a subclass can override single methods while all the others keep
 * delegating.
 */
package welmevia.shared.collection.page;

import welmevia.shared.dao.DaoIOException;

import java.util.List;

/**
 * A simple wrapper to encapsulate a PageSet in terms for delegation of all methods.
 */
public class PageSetWrapper<T> implements PageSet<T> {

    /**
     * All paging state, page size and change tracking live in the delegate; the wrapper holds
     * none.
     */
    private final PageSet<T> pageSet;

    public PageSetWrapper(PageSet<T> pageSet) {
        this.pageSet = pageSet;
    }

    @Override
    public void resetInitial() {
        pageSet.resetInitial();
    }

    /**
     * Returns the delegate's result rather than this wrapper, so a caller that chains on the
     * returned set bypasses any overrides in a subclass.
     */
    @Override
    public PageSet<T> alterPageSize(int pageSize) {
        return pageSet.alterPageSize(pageSize);
    }

    @Override
    public int getPageSize() {
        return pageSet.getPageSize();
    }

    @Override
    public int getEntryCount() {
        return pageSet.getEntryCount();
    }

    @Override
    public int getPageCount() {
        return pageSet.getPageCount();
    }

    @Override
    public boolean isEmpty() {
        return pageSet.isEmpty();
    }

    @Override
    public PageEntry<T> getByIndex(int index) throws DaoIOException {
        return pageSet.getByIndex(index);
    }

    @Override
    public Page<T> getPage(int pageNo) throws DaoIOException {
        return pageSet.getPage(pageNo);
    }

    @Override
    public void remove(int index) {
        pageSet.remove(index);
    }

    @Override
    public PageEntryRef moveToPageEnd(int pageNo, PageEntryRef entry) {
        return pageSet.moveToPageEnd(pageNo, entry);
    }

    @Override
    public PageEntryRef moveToPageBegin(int pageNo, PageEntryRef entry) {
        return pageSet.moveToPageBegin(pageNo, entry);
    }

    @Override
    public PageEntryRef addById(Object id) {
        return pageSet.addById(id);
    }

    /**
     * The delegate computes the changes against its own initial snapshot, which resetInitial
     * replaces with the current order.
     */
    @Override
    public List<PageSetChange> getChangesById() {
        return pageSet.getChangesById();
    }
}
