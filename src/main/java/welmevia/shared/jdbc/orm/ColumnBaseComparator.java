/*
 * Orders beans by a database column found through each bean's id, and subclasses supply that id
 * through toId. Fetched id-to-value pairs go into a per-instance HashMap that nothing here evicts,
 * so later comparisons reuse them. sort prefetches uncached ids in batches before sorting. compare
 * loads any value still missing, one or two ids at a time, and throws when a value cannot be
 * found.
 */
package welmevia.shared.jdbc.orm;

import welmevia.shared.util.Factory;
import welmevia.shared.util.FactorySource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class ColumnBaseComparator<T, S> implements Comparator<T> {
    private static final Logger log = Logger
            .getLogger(ColumnBaseComparator.class);

    private static final int FETCH_MAX = 300;
    private final FactorySource<DbSession> sessionFactorySource;
    /**
     * Keyed by the id objects the query returns, so a lookup by toId only hits when the two are
     * equal; for example, an Integer 5 never equals a Long 5.
     */
    private final Map<Object, S> idToSortValueCache = new HashMap<>(100);
    private final DbColumnMapping idColumn;
    private final DbColumnMapping sortByColumn;

    protected ColumnBaseComparator(
            FactorySource<DbSession> sessionFactorySource,
            DbColumnMapping idColumn, DbColumnMapping sortByColumn) {
        this.sessionFactorySource = sessionFactorySource;
        this.idColumn = idColumn;
        this.sortByColumn = sortByColumn;
    }

    public abstract Object toId(T bean);

    private void loadSort(Object... ids) {
        loadSort(Arrays.asList(ids));
    }

    /**
     * Selects the id and sort column for the given ids and caches each row. On any failure it logs
     * and returns with the cache unchanged, and compare then reports the value as missing.
     */
    private void loadSort(Collection ids) {
        Factory<DbSession> factory = sessionFactorySource.open("loadSortValue");
        try {
            DbSession session = factory.getInstance();
            DbQuery query = session.query(idColumn.getTable());
            query.column(idColumn);
            query.column(sortByColumn);
            query.whereClause().whereIn(idColumn, ids);
            while (query.moveToNext()) {
                S sortValue = (S) query.get(sortByColumn);
                Object dbId = query.get(idColumn);
                // A NULL in the sort column is stored as null, which compare cannot tell apart
                // from an uncached id.
                idToSortValueCache.put(dbId, sortValue);
            }
        } catch (Exception ex) {
            log.error(String.format("Unabled to fetch sort value (%s): %s",
                    sortByColumn, ex.getMessage()), ex);
            return;
        } finally {
            factory.close();
        }
    }

    @Override
    public int compare(T leftBean, T rightBean) {
        Object leftId = toId(leftBean);
        Object rightId = toId(rightBean);

        S leftSort = idToSortValueCache.get(leftId);
        S rightSort = idToSortValueCache.get(rightId);
        // When both values are missing they are fetched in one query; when only one is missing,
        // only that id is fetched.
        if (leftSort == null && rightSort == null) {
            loadSort(leftId, rightId);
            leftSort = idToSortValueCache.get(leftId);
            rightSort = idToSortValueCache.get(rightId);
        } else if (leftSort == null) {
            loadSort(leftId);
            leftSort = idToSortValueCache.get(leftId);
        } else if (rightSort == null) {
            loadSort(rightId);
            rightSort = idToSortValueCache.get(rightId);
        }

        if (leftSort == null) {
            throw new NullPointerException("Could not find sort value for "
                    + leftBean + " with id:" + leftId);

        }
        if (rightSort == null) {
            throw new NullPointerException("Could not find sort value for "
                    + rightBean + " with id:" + rightId);

        }

        return compareSortValues(leftSort, rightSort);
    }

    /**
     * Casts to Comparable, so an S that is not Comparable raises ClassCastException unless a
     * subclass overrides this.
     */
    public int compareSortValues(S left, S right) {
        Comparable leftComparable = (Comparable) left;
        Comparable rightComparable = (Comparable) right;
        return leftComparable.compareTo(rightComparable);
    }

    public void sort(List<T> list) {
        List ids = new ArrayList<>(FETCH_MAX + 10);
        for (T bean : list) {
            Object id = toId(bean);
            // Only the cache is checked, so an id repeated in the list is queued and queried more
            // than once.
            if (idToSortValueCache.containsKey(id))
                continue;
            ids.add(id);
            // Flushes every 300 ids; for 650 uncached ids this gives loads of 300 and 300, then 50
            // after the loop.
            if (ids.size() == FETCH_MAX) {
                loadSort(ids);
                ids.clear();
            }
        }
        if (ids.isEmpty() == false) {
            loadSort(ids);
        }
        Collections.sort(list, this);
    }
}
