/*
 * Record backed by a HashMap that callers can change. It can start empty, as a copy of another
 * Record, or from a Map whose keys become strings. put replaces a value, while add gathers
 * repeated values under one key into a list.
 */
package welmevia.shared.record.util;

import welmevia.shared.record.Record;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MutableRecord implements Record {

    private final Map<String, Object> data = new HashMap<String, Object>();

    public MutableRecord() {
    }

    public MutableRecord(Record record) {
        for (String key : record.getKeys()) {
            Object value = record.get(key);
            put(key, value);
        }
    }

    /**
     * Keys go through toString, so two map keys with the same string form collide and the later
     * one iterated wins.
     */
    public MutableRecord(Map map) {
        for (Object key : map.keySet()) {
            Object value = map.get(key);
            put(key.toString(), value);
        }
    }

    @Override
    public Collection<String> getKeys() {
        // Returns the map's live key view, so keys put later appear in a collection already handed
        // out.
        return data.keySet();
    }

    @Override
    public Object get(String key) {
        return data.get(key);
    }

    public void put(String key, Object value) {
        data.put(key, value);
    }

    /**
     * Example: add("a", 1) stores 1, add("a", 2) turns it into the list [1, 2], and add("a", 3)
     * appends 3. A stored null counts as absent and is replaced.
     */
    public void add(String key, Object value) {
        Object current = data.get(key);
        if (current == null) {
            data.put(key, value);
        } else {
            // Convert to list anyway
            List list;
            if (current instanceof List) {
                // A List already stored, even one placed by put, is appended to in place and not
                // copied.
                list = (List) current;
            } else {
                list = new LinkedList();
                list.add(current);
                data.put(key, list);
            }
            list.add(value);
        }
    }

    @Override
    public boolean isEmpty() {
        return data.isEmpty();
    }

    /**
     * Whether the given record has the same keys and equal values.
     */
    public boolean isSame(Record record) {
        if (record == null) {
            return false;
        }

        Collection<String> keySet = getKeys();
        if (!keySet.equals(record.getKeys())) {
            return false;
        }

        for (String key : keySet) {
            Object left = get(key);
            Object right = record.get(key);

            // Null-safe comparison: two nulls are equal, and a null against a non-null value is
            // not.
            if (left == null ? (right != null) : !left.equals(right)) {
                return false;
            }
        }

        return true;
    }
}
