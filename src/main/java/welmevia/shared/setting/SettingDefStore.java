/*
 * Finds the setting definition for a class; AnnotationSettingDefStore returns null when there is
 * none.
 */
package welmevia.shared.setting;

public interface SettingDefStore {
    SettingDef getSettingDef(Class type);
}
