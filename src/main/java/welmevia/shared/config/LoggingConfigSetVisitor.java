/*
 * Logs a config walk at info level: a group db prints ---- DB ----, and each property prints [set
 * name] item: value; entering a set logs nothing.
 */
package welmevia.shared.config;

import org.apache.log4j.Logger;

public class LoggingConfigSetVisitor implements ConfigSetVisitor {

    private static final Logger log = Logger.getLogger(LoggingConfigSetVisitor.class);

    public void visitConfigSet(ConfigSet configSet) {
    }

    public void visitGroup(String groupName) {
        log.info(String.format("---- %s ----", groupName.toUpperCase()));
    }
    public void visitProperty(ConfigSet configSet, String groupName, String itemName, String value) {
        log.info(String.format("[%s] %s: %s", configSet.getName(),itemName,value));
    }

}
