/*
 * Config set backed by an in-memory string map that can be changed at run time; each change, even
 * one that leaves the data as it was, notifies the change listeners.
 */
package welmevia.shared.config;

import welmevia.shared.collection.StringMap;

import java.util.Collection;
import java.util.Map;

public class MutableConfigSet extends ConfigSet {

    private final Map<String, String> data = new StringMap<String>();

    public MutableConfigSet() {
    }

    public MutableConfigSet(ConfigSet set) {
        super(set);
    }

    public MutableConfigSet(Map map) {
        set(map);
    }

    public void clear(){
        data.clear();
        notifyChangeListeners();
    }

    /**
     * Replaces all content rather than merging: keys and values are stored by toString, entries
     * with a null key are skipped, null values are kept, and listeners are notified once at the
     * end.
     */
    public void set(Map map) {
        data.clear();
        for (Object obj : map.entrySet()) {
            Map.Entry entry = (Map.Entry) obj;
            String keyStr, valueStr;
            if (entry.getKey() == null) {
                keyStr = null;
            } else {
                keyStr = entry.getKey().toString();
            }
            if(entry.getValue() == null){
                valueStr = null;
            } else {
                valueStr = entry.getValue().toString();
            }
            if (keyStr == null){
                continue; // must have a key
            }
            data.put(keyStr, valueStr);
        }
        notifyChangeListeners();
    }

    @Override
    protected Collection<String> getLocalKeys() {
        return data.keySet();
    }

    @Override
    protected String getLocal(String key) {
        return data.get(key);
    }

    @Override
    public boolean containsLocalKey(String key) {
        return data.containsKey(key);
    }

    public String getName() {
        return "Mutable";
    }

    /**
     * A null value removes the key; either way the previous value, or null, is returned.
     */
    public String set(String key, String value) {
        if (value == null) {
            value = data.remove(key);
        } else {
            value = data.put(key, value);
        }
        notifyChangeListeners();
        return value;
    }
}
