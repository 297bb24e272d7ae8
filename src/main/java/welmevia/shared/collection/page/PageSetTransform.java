/*
 * Presents a PageSet of S elements as a PageSet of T elements through a Transform. Calls that deal
 * only with counts, positions, refs or ids go straight to the source. getByIndex and getPage
 * convert elements with transform.fromSource. Pages are wrapped in PageTransform, which converts
 * entries on each access and converts them back with toSource before delegating a move, so the
 * source page keeps working on its own element list. A TransformException is rethrown as a
 * RuntimeException, because the PageSet and Page methods do not declare it.
 */
package welmevia.shared.collection.page;

import welmevia.shared.dao.DaoIOException;
import welmevia.shared.transform.Converter;
import welmevia.shared.transform.Transform;
import welmevia.shared.transform.TransformException;
import welmevia.shared.transform.TransformUtil;

import java.util.Iterator;
import java.util.List;

/**
 * A {@link PageSet} that delegates to another PageSet, but transforms the source data set element to another
 * element type.
 *
 * @param <S> source entry type in original page set
 * @param <T> target entry type to use in transformed page set
 */
public class PageSetTransform<S, T> implements PageSet<T> {

    private final PageSet<S> source;
    private final Transform<S, T> transform;

    /**
     * Constructs a transformed page set based on a another existing source page set, to which
     * all methods are delegated for actual management, the methods of which return PageSets of
     * the transform element type.
     *
     * @param sourcePageSet page set backing this set
     * @param transform     to transform source type to target type
     */
    public PageSetTransform(PageSet<S> sourcePageSet, Transform<S, T> transform) {
        this.source = sourcePageSet;
        this.transform = transform;
    }

    @Override
    public void resetInitial() {
        source.resetInitial();
    }

    /**
     * Returns a new wrapper around whatever the source returns; with an IdListPageSet source that
     * is the same source object, so the old and new wrappers both see the new page size.
     */
    @Override
    public PageSet<T> alterPageSize(int itemsPerPage) {
        return new PageSetTransform<S, T>(source.alterPageSize(itemsPerPage), transform);
    }

    @Override
    public int getPageSize() {
        return source.getPageSize();
    }

    @Override
    public int getEntryCount() {
        return source.getEntryCount();
    }

    @Override
    public int getPageCount() {
        return source.getPageCount();
    }

    @Override
    public boolean isEmpty() {
        return source.isEmpty();
    }

    @Override
    public void remove(int index) {
        source.remove(index);
    }

    @Override
    public List<PageSetChange> getChangesById() {
        return source.getChangesById();
    }

    @Override
    public PageEntry<T> getByIndex(int index) throws DaoIOException {
        PageEntry<S> entry = source.getByIndex(index);
        return convertFromSource(entry);
    }

    /**
     * Refs carry no element, so they pass through unconverted and the source's ref is returned as
     * is.
     */
    @Override
    public PageEntryRef moveToPageEnd(int pageNo, PageEntryRef entry) {
        return source.moveToPageEnd(pageNo, entry);
    }

    @Override
    public PageEntryRef moveToPageBegin(int pageNo, PageEntryRef entry) {
        return source.moveToPageBegin(pageNo, entry);
    }

    /**
     * The id goes to the source untransformed; the source's loader produces the element, and the
     * transform is applied only when entries are read.
     */
    @Override
    public PageEntryRef addById(Object id) {
        return source.addById(id);
    }

    /**
     * The source loads the page once, but conversion is done on each entry access, so repeated
     * getByLocal calls or iterations run transform.fromSource again each time.
     */
    @Override
    public Page<T> getPage(int pageNo) throws DaoIOException {
        return new PageTransform(source.getPage(pageNo));
    }

    // helpers

    private PageEntry<T> convertFromSource(PageEntry<S> entry) {
        // Only the element changes; the index and page number are copied from the source entry.
        try {
            T element = transform.fromSource(entry.getElement());
            return new PageEntry<T>(entry, element);
        } catch (TransformException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Needed because a source page such as IdListPageSet's ListPage stores entry.getElement() in
     * its own list when moving, so the value produced by toSource is what ends up stored there.
     */
    private PageEntry<S> convertToSource(PageEntry<T> entry) {
        try {
            S element = transform.toSource(entry.getElement());
            return new PageEntry<S>(entry, element);
        } catch (TransformException ex) {
            throw new RuntimeException(ex);
        }
    }

    // inner page class

    // backing source Page
    private class PageTransform implements Page<T> {
        private Page<S> sourcePage;

        private PageTransform(Page<S> sourcePage) {
            this.sourcePage = sourcePage;
        }

        @Override
        public boolean isEmpty() {
            return sourcePage.isEmpty();
        }

        @Override
        public int size() {
            return sourcePage.size();
        }

        @Override
        public int getStartIndex() {
            return sourcePage.getStartIndex();
        }

        @Override
        public int getPageNumber() {
            return sourcePage.getPageNumber();
        }

        @Override
        public PageEntry<T> getByIndex(int index) {
            return convertFromSource(sourcePage.getByIndex(index));
        }

        @Override
        public PageEntry<T> getByLocal(int pos) {
            return convertFromSource(sourcePage.getByLocal(pos));
        }

        /**
         * A move runs the transform twice: the T entry becomes an S entry, the source page
         * reorders it, and the moved result is converted back to T.
         */
        @Override
        public PageEntry<T> moveToIndex(int index, PageEntry<T> resultEntry) {
            PageEntry<S> entry = convertToSource(resultEntry);
            entry = sourcePage.moveToIndex(index, entry);
            return convertFromSource(entry);
        }

        @Override
        public PageEntry<T> moveToLocal(int pos, PageEntry<T> resultEntry) {
            PageEntry<S> entry = convertToSource(resultEntry);
            entry = sourcePage.moveToLocal(pos, entry);
            return convertFromSource(entry);
        }

        /**
         * Each source entry is converted only as the iterator yields it, through a Converter that
         * reuses convertFromSource.
         */
        @Override
        public Iterator<PageEntry<T>> iterator() {
            return TransformUtil.transformFrom(sourcePage.iterator(), new Converter<PageEntry<S>, PageEntry<T>>() {
                @Override
                public PageEntry<T> fromSource(PageEntry<S> input) {
                    return convertFromSource(input);
                }
            });
        }
    }
}
