/*
 * Represents one result row keyed by column name, ignoring case and surrounding spaces. Names are
 * trimmed and upper-cased both when a value is stored and when it is looked up. The original
 * column name list is kept for key order.
 */
package welmevia.shared.jdbc;

import welmevia.shared.record.Record;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JdbcRecord implements Record {
    /**
     * Holds values under normalized names, so two column names that normalize alike share one
     * entry.
     */
    private final Map<String,Object> values = new HashMap<String,Object>();
    private final List<String> names;

    public JdbcRecord(List<String> names) {
        this.names = names;
    }

    /**
     * Package-private; JdbcRecordSet fills each record through it, one call per column.
     */
    void defineValue(String name, Object value) {
        name = normalize(name);
        values.put(name, value);
    }

    public List<String> getKeys() {
        return names;
    }

    public Object get(String name) {
        name = normalize(name);
        Object value = values.get(name);

        return value; 
    }

    /**
     * True only when no value was defined; a record with names but no values still counts as
     * empty.
     */
    public boolean isEmpty() {
        return values.isEmpty();
    }

    private String normalize(String text) {
        if (text == null) {
            return null;
        }

        // For example " name " becomes "NAME"; a null name stays null, which HashMap accepts as a
        // key.
        return text.trim().toUpperCase();
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        for (String key : getKeys()) {
            builder.append(key).append("=");
            Object value = get(key);
            if (value == null) {
                builder.append("null ");
                continue;
            }

            builder.append("\"").append(get(key)).append("\" ");
        }
        builder.append("}");
        return builder.toString();
    }
}
