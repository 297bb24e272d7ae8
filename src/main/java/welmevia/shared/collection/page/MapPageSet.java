package welmevia.shared.collection.page;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Convenience PageSet implementation around passed map as data to page over. Map is doubly stored in memory, once
 * as copied internal map in the loader, and once as key set and used as list for current order.
 *
 * @param <T> element type stored in map
 */
public class MapPageSet<T> extends IdListPageSet<T> {

    /**
     * Constructs a MapPageSet backed by a passed data set, with a <b>fixed</b> page size.
     *
     * @param data         the data map, with ordered keys as element id and values as elements to load
     * @param pageSize     the number of items a single page can hold
     */
    public MapPageSet(Map<Object, ? extends T> data, int pageSize) {
        // Keys are copied in the map's iteration order, which becomes the initial page order.
        super(keyList(data), pageSize, new MapPageLoader<T>(data));
    }

    /**
     * PageLoader implementation that load any entity from the maintained internal map.
     *
     * @param <T> the element type to return
     */
    public static class MapPageLoader<T> implements PageLoader<T> {
        private final Map<Object, ? extends T> data;

        public MapPageLoader(Map<Object, ? extends T> data) {
            // private copy for lookups, the order is kept by the id list
            this.data = new HashMap<Object, T>(data);
        }

        @Override
        public List<T> load(List<Object> ids) {
            // One result per id, in id order, as getByIndex reads only index 0.
            List<T> results = new ArrayList<T>(ids.size());
            for (Object id : ids) {
                results.add(data.get(id));
            }
            return results;
        }
    }

    private static List<Object> keyList(Map<Object, ?> data) {
        return new ArrayList<Object>(data.keySet());
    }
}
