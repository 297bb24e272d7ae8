/*
 * Callback invoked by ConfigSet.notifyChangeListeners, receiving the set that changed.
 */
package welmevia.shared.config;

public interface ConfigSetChangeListener {
    public void onConfigSetChange(ConfigSet configSet);
}
