/*
 * Pairs a setting key with its default value in serialized string form.
 */
package welmevia.shared.setting;

public interface SettingDef {
    String getKey();

    String getDefault();
}
