package welmevia.shared.config;

import java.util.Collection;
import java.util.Collections;

/*
 * This allows the config set held by the holder to change without affecting code
 * that holds this value.
 */
public class ConfigSetHolder extends ConfigSet {

    /**
     * volatile so a swap in setConfigSet is visible to reader threads without locking.
     */
    private volatile ConfigSet configSet;
    private final String name;

    public ConfigSetHolder(String name) {
        this.name = name;
    }

    public void setConfigSet(ConfigSet configSet){
        this.configSet = configSet;
        notifyChangeListeners();
    }

    @Override
    protected Collection<String> getLocalKeys() {
        // Until a set is assigned, the holder behaves as empty.
        if(this.configSet == null)
            return Collections.emptySet();
        // Only the held set's local layer is exposed; its own chain is not consulted here.
        return this.configSet.getLocalKeys();
    }

    @Override
    protected String getLocal(String key) {
        if(this.configSet == null)
            return null;
        return this.configSet.getLocal(key);
    }

    @Override
    public String getName() {
        return this.name;
    }
}
