package welmevia.shared.config;

/**
 * Callbacks for walking a config set's groups and properties. LoggingConfigSetVisitor is one
 * implementation.
 */
public interface ConfigSetVisitor {

    /** Called on entering the configSet */
    void visitConfigSet(ConfigSet configSet);

    /** Called before each group is visited */
    void visitGroup(String group);

    /** Visits each item in a group */
    void visitProperty(ConfigSet configSet, String group, String name, String value);

}
