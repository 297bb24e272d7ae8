package welmevia.shared.collection.page;

import welmevia.shared.dao.DaoIOException;
import welmevia.shared.util.AssertUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Maintains an ordered list of entry ids and uses a PageLoader strategy to load results.
 *
 * @param <T> the entry result type that is actually returned
 */
public class IdListPageSet<T> implements PageSet<T> {
    // the initial list as passed to constructor, when change detection is done, this is used to determine change type and position
    private final Map<Object, Integer> initial;
    /**
     * Working order of ids that every read, move and add uses. It is a private copy, so edits
     * never reach the caller's list or the map key set.
     */
    private final List<Object> current;

    private final PageLoader<T> loader;
    private int pageSize;

    /**
     * Constructs a IdListPageSet backed by a list of ids to load from.
     *
     * @param initialIds the initial ordered list of ids to keep as data set
     * @param pageSize     the number of items a single page can hold
     * @param loader       the PageLoader<T> used to load all page entries
     */
    public IdListPageSet(List<Object> initialIds, int pageSize, PageLoader<T> loader) {
        // this(...) must be the first statement, so an empty map is passed in and filled from the
        // list right after.
        this(new LinkedHashMap<Object, Integer>(), initialIds, pageSize, loader);
        // Baseline positions count only first occurrences. For example, [a, b, a, c] gives a:0,
        // b:1, c:2, while c sits at index 3 in current.
        setInitial(initialIds);
    }

    /**
     * Constructs a IdListPageSet backed by a ordered map containing ids.
     *
     * @param initial map, preserving its order, with ids as keys and their initial index as values (should be linkedHashMap)
     * @param pageSize    the number of items a single page can hold
     * @param loader      the PageLoader<T> used to load all page entries
     */
    public IdListPageSet(Map<Object, Integer> initial, int pageSize, PageLoader<T> loader) {
        // The caller's map is kept, not copied. Its iteration order becomes the current order, its
        // values are taken as given, and resetInitial later clears and refills that same map.
        this(initial, initial.keySet(), pageSize, loader);
    }

    private IdListPageSet(Map<Object, Integer> initial, Collection<Object> initialList, int pageSize, PageLoader<T> loader) {
        this.initial = initial;
        this.current = new ArrayList<Object>(initialList);
        this.pageSize = pageSize;
        this.loader = loader;
    }

    @Override
    public void resetInitial() {
        // Makes the current order the new baseline, so getChangesById reports only edits made
        // after this call.
        setInitial(current);
    }

    private void setInitial(List<Object> list) {
        // Clearing first is what lets pos equal the map size at the end.
        initial.clear();
        int pos = 0;
        for (Object id : list) {
            // skip duplicates
            boolean isNew = !initial.containsKey(id);
            if (isNew) {
                initial.put(id, pos);
                pos++;
            }
        }
        // pos only grows when an id is put into the cleared map, so the two counts can only differ
        // if the map drops or merges keys.
        AssertUtil.assertTrue(pos == initial.size(), "bad count");
    }

    @Override
    public PageSet<T> alterPageSize(int pageSize) {
        // Mutates and returns this instance. Refs handed out earlier keep the page number from the
        // old size.
        this.pageSize = pageSize;
        return this;
    }

    @Override
    public int getPageSize() {
        return pageSize;
    }

    @Override
    public int getEntryCount() {
        return current.size();
    }

    @Override
    public int getPageCount() {
        PageMath math = new PageMath(getEntryCount(), pageSize);
        return math.getPageCount();
    }

    @Override
    public boolean isEmpty() {
        return current.isEmpty();
    }

    @Override
    public PageEntry<T> getByIndex(int index) throws DaoIOException {
        // -1 on 5 entries gives 4. Anything below -count stays negative and current.get throws
        // IndexOutOfBoundsException.
        index = correctIndex(index);
        PageMath math = new PageMath(getEntryCount(), pageSize);
        Object id = current.get(index);
        // Loads one id at a time. The loader must return results in id order, because only the
        // first is used.
        T element = loader.load(Collections.singletonList(id)).get(0);
        return new PageEntry<T>(math.getRefForIndex(index), element);
    }

    @Override
    public Page<T> getPage(int pageNo) throws DaoIOException {
        PageMath math = new PageMath(getEntryCount(), pageSize);
        int start = math.getPageStartIndex(pageNo);
        // The end is clipped to the entry count. With 23 entries and page size 10, page 2 spans
        // 20..23. A page past the last one has start > end, and subList throws.
        int end = math.getPageEndBound(pageNo);
        // copy the page's ids out of the current list
        Object[] values = current.subList(start, end).toArray(new Object[end - start]);
        // subList is a live view of current. The pass-through loader returns its input as the
        // page's elements, so without this copy moveToLocal would edit current twice.
        List<Object> ids = new ArrayList<Object>(Arrays.asList(values));

        List<T> elements = loader.load(ids);
        // ListPage is an inner class, so its moves also reorder this set's current list.
        return new ListPage(start, pageNo, elements);
    }

    @Override
    public void remove(int index) {
        // Later entries shift down by one, so refs obtained before this call point one entry too
        // far.
        current.remove(index);
    }

    @Override
    public PageEntryRef moveToPageEnd(int pageNo, PageEntryRef entry) {
        PageMath math = new PageMath(getEntryCount(), pageSize);
        int index = math.getPageLastInsertIndex(pageNo);
        return moveToIndex(index, entry);
    }

    @Override
    public PageEntryRef moveToPageBegin(int pageNo, PageEntryRef entry) {
        PageMath math = new PageMath(getEntryCount(), pageSize);
        int index = math.getPageStartIndex(pageNo);
        return moveToIndex(index, entry);
    }

    /**
     * Move an entry to a following physical index. If the entry is currently before this index, the
     * index will be decreased by one, so that the entry will be stored directly on this index which the
     * entry will be registered to (another entry is moved up).
     * <p/>
     * If the entry is already at the given index, the order stays the same.
     *
     * @param index index to move entry to
     * @param entry the entry to move
     * @param <E>   PageEntryRef type
     * @return changed entry
     */
    public <E extends PageEntryRef> E moveToIndex(int index, E entry) {
        // move entry position to decrease, to keep the index after move valid
        if (entry.getIndex() < index) {
            // Removing the entry first shifts every later id down by one. Entry 2 with target 5 is
            // therefore inserted at 4.
            index--;
        }
        // update current order
        Object id = current.remove(entry.getIndex());
        current.add(index, id);

        // determine new pageNo and recreate PageEntry
        PageMath math = new PageMath(getEntryCount(), pageSize);
        // The entry count is unchanged by a move, so the page follows from the new index alone.
        int pageNo = math.getPageNoForIndex(index);
        // This unchecked cast is not verified here, so every PageEntryRef subclass must override
        // move to return its own type. PageEntry does.
        return (E)entry.move(index, pageNo);
    }

    @Override
    public PageEntryRef addById(Object element) {
        // Duplicates are accepted. The id is always appended after the last entry.
        current.add(element);
        int index = current.size() - 1;
        PageMath math = new PageMath(getEntryCount(), pageSize);
        return math.getRefForIndex(index);
    }

    /**
     * Change any negative index into an absolute positive index, such that element at index -1 will return from the
     * last element.
     *
     * @param index the index to correct
     * @return 0 or more if the index was already valid, otherwise a valid index
     */
    private int correctIndex(int index) {
        if (index < 0) {
            // -1 maps to the last entry, -count to the first.
            return index + getEntryCount();
        } else {
            return index;
        }
    }

    @Override
    public List<PageSetChange> getChangesById() {
        List<PageSetChange> changes = new LinkedList<PageSetChange>();
        // Work on a copy, so the baseline survives. Each matched id is removed, leaving only ids
        // that disappeared.
        Map<Object, Integer> initialMap = new HashMap<Object, Integer>(initial);

        int index = 0;
        for (Object id : current) {
            // Yields null for ids not in the baseline and for repeat occurrences already matched.
            // Both are reported as added.
            Integer initialIndex = initialMap.remove(id);
            PageSetChange change;
            // new
            if (initialIndex == null) {
                change = PageSetChange.newAdded(index, id);
            } else {
                // moved
                if (initialIndex != index) {
                    change = PageSetChange.newMove(initialIndex, index, id);
                }
                // unchanged
                else {
                    change = null;
                }
            }
            if (change != null) {
                changes.add(change);
            }
            index++;
        }

        // entries never removed from initial
        for (Map.Entry<Object, Integer> entry : initialMap.entrySet()) {
            PageSetChange change = PageSetChange.newRemove(entry.getValue(), entry.getKey());
            changes.add(change);
        }

        return changes;
    }

    /* internal classes */

    // inner page implementation, as backed by the outer IdListPageSet
    private class ListPage implements Page<T> {
        /**
         * Captured when the page was built. Edits made to the set outside this page leave
         * startIndex and elements stale.
         */
        private final int startIndex;
        private final int pageNo;

        private final List<T> elements;

        private ListPage(int startIndex, int pageNo, List<T> elements) {
            this.startIndex = startIndex;
            this.pageNo = pageNo;
            this.elements = elements;
        }

        @Override
        public boolean isEmpty() {
            return elements.isEmpty();
        }

        @Override
        public int size() {
            return elements.size();
        }

        @Override
        public int getStartIndex() {
            return startIndex;
        }

        @Override
        public int getPageNumber() {
            return pageNo;
        }

        @Override
        public Iterator<PageEntry<T>> iterator() {
            return new PageEntryIterator<T>(startIndex, pageNo, elements);
        }

        @Override
        public PageEntry<T> getByLocal(int pos) {
            pos = correctPos(pos);
            T element = elements.get(pos);
            return new PageEntry<T>(startIndex + pos, pageNo, element);
        }

        @Override
        public PageEntry<T> getByIndex(int index) {
            // This is the outer correctIndex, so -1 means the last entry of the whole set, and
            // lies on this page only if it is the last page.
            index = correctIndex(index);
            int pos = index - startIndex;
            return getByLocal(pos);
        }

        @Override
        public PageEntry<T> moveToLocal(int pos, PageEntry<T> entry) {
            int local = correctPos(pos);
            // The entry must lie on this page; its absolute index is turned into a page-local one.
            int oldLocal = entry.getIndex() - startIndex;
            // already in target position
            if (oldLocal == local) {
                return entry;
            }
            // elements and current must change in step. The loader's list must therefore support
            // remove and add.
            elements.remove(oldLocal);
            // No decrement is needed: remove then insert at local leaves the entry exactly at
            // local. [a, b, c, d] moving 1 to 3 gives [a, c, d, b].
            elements.add(local, entry.getElement());

            Object id = current.remove(startIndex + oldLocal);
            current.add(startIndex + local, id);

            return new PageEntry<T>(startIndex + local, pageNo, entry.getElement());
        }

        @Override
        public PageEntry<T> moveToIndex(int index, PageEntry<T> entry) {
            index = correctIndex(index);
            int pos = index - startIndex;
            return moveToLocal(pos, entry);
        }

        private int correctPos(int pos) {
            if (pos < 0) {
                return pos + size();
            } else {
                return pos;
            }
        }
    }

    private static class PageEntryIterator<T> implements Iterator<PageEntry<T>> {
        private final int startIndex;
        private final int pageNo;
        private final List<T> elements;

        private int pos = 0;

        private PageEntryIterator(int startIndex, int pageNo, List<T> elements) {
            this.startIndex = startIndex;
            this.pageNo = pageNo;
            this.elements = elements;
        }

        @Override
        public boolean hasNext() {
            return pos < elements.size();
        }

        @Override
        public PageEntry<T> next() {
            // Index and page come from the page's start, not from current, so they reflect the set
            // as it was when the page was loaded.
            PageEntry<T> entry = new PageEntry<T>(startIndex + pos, pageNo, elements.get(pos));
            pos++;
            return entry;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
