/*
 * Builds setting definitions from the @Setting annotation on a class and memoises them per class
 * in a static map that all instances share. A class without the annotation yields null and is not
 * cached, so it is looked up again on each call.
 */
package welmevia.shared.setting;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AnnotationSettingDefStore implements SettingDefStore {

    private static Map<Class, SettingDef> cache = new ConcurrentHashMap<>();

    @Override
    public SettingDef getSettingDef(Class type) {
        SettingDef def = cache.get(type);
        if (def == null) {
            // Setting is @Inherited, so a subclass of an annotated class resolves to its parent's
            // key and default.
            Setting settingAnn = (Setting) type.getAnnotation(Setting.class);
            if (settingAnn == null) {
                return null;
            }
            def = new SettingDefValue(settingAnn.key(), settingAnn.def());
            cache.put(type, def);
        }
        return def;
    }
}
