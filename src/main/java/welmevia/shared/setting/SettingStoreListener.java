/*
 * Callback told of each setting change, with the previous and new serialized values; NULL ignores
 * every call.
 */
package welmevia.shared.setting;

public interface SettingStoreListener {
    SettingStoreListener NULL = (store, owner, key, lastValue, newValue) -> {

    };

    void settingChanged(SettingStore store, Object owner, String key, String lastValue, String newValue);
}
