/*
 * Base for sets backed by an outside key-value source: subclasses list and read raw external keys,
 * and this class maps them to config keys. An external key starting with config: is exposed
 * without that marker; any other gets importedPrefix and a dot in front.
 */
package welmevia.shared.config;

import welmevia.shared.util.StringUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public abstract class ExternalConfigSet extends ConfigSet {

    private static final String DF_CONFIG_KEY = "config:";
    private final String importedPrefix;

    protected ExternalConfigSet(String importedPrefix) {
        this.importedPrefix = importedPrefix;
    }

    protected ExternalConfigSet(String importedPrefix, ConfigSet parent) {
        super(parent);
        this.importedPrefix = importedPrefix;
    }

    protected final Collection<String> getLocalKeys() {
        Set<String> keys = new HashSet<String>();

        for(String externalKey : getExternalKeys()){
            String key;
            if (externalKey.startsWith(DF_CONFIG_KEY)){
                key = externalKey.substring(DF_CONFIG_KEY.length());
            } else {
                key = StringUtil.combine(importedPrefix, ".", externalKey);
            }
            keys.add(key);
        }
        return keys;
    }

    protected abstract Collection<String> getExternalKeys();

    /**
     * Reverses the mapping of getLocalKeys: with prefix osenv, key osenv.HOME reads external HOME,
     * while key db.url reads external config:db.url.
     */
    protected final String getLocal(String key) {
        String externalKey;
        if (key.startsWith(importedPrefix + ".")){
            externalKey = key.substring(importedPrefix.length()+1); // remove the prefix
        } else {
            externalKey = DF_CONFIG_KEY + key;// direct config access
        }
        String value = getExternal(externalKey);
        return value;
    }

    protected abstract String getExternal(String externalKey);
}
