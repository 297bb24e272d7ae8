/*
 * Holds settings as serialized strings keyed by setting key, and reads and writes them as typed
 * objects whose class picks the key and default through a SettingDefStore. getSetting falls back
 * to the definition's default when the stored string is empty, then deserializes it. putSetting
 * serializes the value, stores or removes it, then notifies the listener with the old and new
 * strings. The map is a concurrent copy of the one passed in, so later changes to the caller's map
 * are not seen.
 */
package welmevia.shared.setting;

import welmevia.shared.collection.CollectionUtil;
import welmevia.shared.collection.Pair;
import welmevia.shared.serialization.SyntaxedSerializer;
import welmevia.shared.transform.TransformException;
import welmevia.shared.util.StringUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class SettingStore {

    protected static final Logger log = Logger.getLogger(SettingStore.class);

    private final SyntaxedSerializer serializer;
    private final SettingDefStore defStore;
    private final Map<String, String> settings; // serialized values keyed by setting key
    private final Object owner;
    private final SettingStoreListener listener;

    public SettingStore(SyntaxedSerializer serializer, SettingStoreListener listener, Object owner, Map<String, String> settings) {
        this(serializer, new AnnotationSettingDefStore(), listener, owner, settings);
    }

    public SettingStore(SyntaxedSerializer serializer, Map<String, String> settings) {
        this(serializer, new AnnotationSettingDefStore(), SettingStoreListener.NULL, null, settings);
    }

    public SettingStore(SyntaxedSerializer serializer, SettingDefStore defStore, SettingStoreListener listener, Object owner, Map<String, String> settings) {
        this.serializer = serializer;
        this.defStore = defStore;
        this.listener = listener;
        this.owner = owner;
        // ConcurrentHashMap rejects null keys and values, so the map passed in must contain
        // neither.
        this.settings = new ConcurrentHashMap<>(settings);
    }

    public Object getOwner() {
        return owner;
    }


    /**
     * Gets a setting for a specific key.
     *
     * @param type the Settings class, which decides the key.
     * @return the stored value, or the default when none is stored, deserialized as the given type
     * @throws TransformException if the value cannot be deserialized
     */
    public <T> T getSetting(Class<T> type) throws TransformException {
        SettingDef def = defStore.getSettingDef(type);
        if (def == null) {
            // A class without a definition fails with an explicit NullPointerException instead of
            // returning null.
            throw new NullPointerException("SettingDef not found for " + type);
        }
        String value = settings.get(def.getKey());

        // An empty string falls back just as an absent key does. For example, a key stored as ""
        // reads as the annotation's def() value.
        if (StringUtil.isEmpty(value)) {
            value = def.getDefault();
        }

        return serializer.deserialize(value, type);
    }

    public <T> void putSetting(Class<T> type, T value) throws TransformException {
        SettingDef def = defStore.getSettingDef(type);
        if (def == null) {
            throw new NullPointerException("SettingDef not found for " + type);
        }
        // A null value removes the key, since the concurrent map cannot hold null.
        String strValue = null;
        if (value != null) {
            strValue = serializer.serialize(value);
        }
        String lastValue;
        if (strValue == null) {
            // lastValue is null when nothing was stored before.
            lastValue = settings.remove(def.getKey());
        } else {
            lastValue = settings.put(def.getKey(), strValue);
        }
        // The listener is called on every put, even when the value is unchanged or there was
        // nothing to remove.
        listener.settingChanged(this, owner, def.getKey(), lastValue, strValue);
    }

    /**
     * Get all stored values, exposed as a List of Pairs.
     *
     * @return a list of key-value pairs.
     */
    public List<Pair<String, String>> getValues() {
        return CollectionUtil.toListPair(settings);
    }

    @Override
    public String toString() {
        // When an owner is set it replaces the map contents in the text.
        if (owner != null) {
            return String.format("Settings(owner:%s)", owner);
        }
        return String.format("Settings(%s)", settings);
    }
}
