/*
 * Callback that Log4JDiContext calls during registration with the mutable config and the logging
 * prefix, before the log4j properties are extracted.
 */
package welmevia.shared.logging;

import welmevia.shared.config.MutableConfigSet;

public interface LogConfigListener {
    void onLoggingConfig(MutableConfigSet mutableConfigSet, String prefix);
}
