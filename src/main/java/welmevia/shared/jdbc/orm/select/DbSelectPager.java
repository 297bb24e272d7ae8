/*
 * Presents a result as successive pages fetched by offset through a Fetcher, where each fetch
 * returns one page together with the total hit count. The first page is fetched in the
 * constructor, and moveNext advances the offset by the size of the current page before fetching
 * again.
 */
package welmevia.shared.jdbc.orm.select;

import welmevia.shared.collection.ListWithHitCount;
import welmevia.shared.collection.Page;
import welmevia.shared.dao.DaoIOException;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class DbSelectPager<T> implements Page<T> {

    protected static final Logger log = Logger.getLogger(DbSelectPager.class);

    private int offset;
    private final Fetcher<T> fetcher;
    private ListWithHitCount<T> list;

    public DbSelectPager(Fetcher<T> fetcher) throws DaoIOException {
        this.fetcher = fetcher;
        offset = 0;
        list = fetcher.fetch(offset);
    }

    @Override
    public int getHitCount() {
        return list.getHitCount();
    }

    public boolean hasNext() {
        // Example: at offset 40 with 20 items and a hit count of 100, 60 < 100, so another page
        // exists.
        return offset + list.size() < list.getHitCount();
    }

    @Override
    public boolean moveNext() throws Exception {
        if (!hasNext()) {
            return false;
        }

        this.offset += list.size();
        this.list = fetcher.fetch(offset);
        return true;
    }

    @NotNull
    @Override
    public List<T> getList() {
        return list;
    }

    public interface Fetcher<T> {

        public ListWithHitCount<T> fetch(int offset) throws DaoIOException;
    }
}
