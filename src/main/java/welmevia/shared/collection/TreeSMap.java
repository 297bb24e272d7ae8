/*
 * Supplies a new empty TreeMap to the MapSMap constructor.
 */
package welmevia.shared.collection;

import java.util.TreeMap;

public class TreeSMap extends MapSMap {
    public TreeSMap() {
        super( new TreeMap<>() );
    }
}
