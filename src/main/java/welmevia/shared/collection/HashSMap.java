/*
 * A MapSMap backed by a new HashMap, or by a LinkedHashMap that keeps insertion order when ordered
 * is true; capacity defaults to 10.
 */
package welmevia.shared.collection;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class HashSMap extends MapSMap {
    public HashSMap() {
        this(10);
    }

    public HashSMap(boolean ordered) {
        this(10, ordered);
    }

    public HashSMap(int initSize) {
        this(initSize, false);
    }

    public HashSMap(int initSize, boolean ordered) {
        super(ordered ? new LinkedHashMap<>(initSize) : new HashMap<>(initSize));
    }

}
