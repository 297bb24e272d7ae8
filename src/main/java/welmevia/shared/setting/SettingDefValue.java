package welmevia.shared.setting;

/**
 * SettingDef holding a key and its serialized default as plain values.
 */
public class SettingDefValue implements SettingDef {
    private final String key;
    private final String def;

    public SettingDefValue(String key, String def) {
        this.key = key;
        this.def = def;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getDefault() {
        return def;
    }
}
