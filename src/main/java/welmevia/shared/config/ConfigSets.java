/*
 * Supplies Callable loaders that read an XML config from different sources, and assembles the
 * standard ConfigSetLoader chain. Each factory's Callable either returns a loaded XmlConfigSet or
 * throws, which makes LoaderNode go on to the next loader of the same node. loadedStandardSet
 * fixes the node order temp, cmdline, localoverride, java, env, j2ee, aws, file; the variants
 * reuse it and append extra loaders to the file node before anything is loaded. The getStandard
 * methods build a fresh loader on every call and load its whole chain at once.
 */
package welmevia.shared.config;

import welmevia.shared.util.FatalException;
import welmevia.shared.util.JndiRegistry;
import welmevia.shared.util.StringUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

/**
 * Defines a set of utility methods that can use to create a singleton ConfigSetLoader.
 * If all at possible is best to call getStandardSet() for server applications and
 * getStandardOrEmptySet() for client applications (applets)
 */
public class ConfigSets {

    protected static final Logger log = Logger.getLogger(ConfigSets.class);
    /**
     * Node names passed to ConfigSetLoader.addConfigSet; adding the same name again returns the
     * same node.
     */
    public static final String TEMP_CONFIG = "temp";
    public static final String CMDLINE_CONFIG = "cmdline";
    public static final String LOCAL_OVERRIDE_CONFIG = "localoverride";
    public static final String JAVA_CONFIG = "java";
    public static final String ENV_CONFIG = "env";
    public static final String J2EE_CONFIG = "j2ee";
    public static final String FILE_CONFIG = "file";
    public static final String AWS_CONFIG = "aws";
    
    /**
     * System property read first for the config file path; CONFIG_ENV_FILENAME names the
     * environment variable used when that property is empty.
     */
    public static final String CONFIG_FILENAME = "config.filename";
    public static final String CONFIG_ENV_FILENAME = "DF_CONFIG";
    /**
     * Key the local override set looks up in the sets after it to find the path of its properties
     * file.
     */
    public static final String CONFIG_LOCAL_OVERRIDE_FILE_KEY = "config.localOverrideFile";

    /**
     * The classpath file configName is loaded only after a non-null JNDI lookup of jndiName; a
     * null lookup throws so the next loader runs.
     */
    public static Callable<ConfigSet> fileFromJndiTriggerFactory(final String jndiName, final String configName){
        return new Callable<ConfigSet>(){
            public ConfigSet call() throws Exception {
                log.debug(String.format("Config: Attempting JNDI lookup(\"%s\") to trigger config(classpath:\"%s\")",
                            jndiName, configName));
                JndiRegistry registry = JndiRegistry.loadStandard();

                Object value  = registry.lookup(jndiName, Object.class);
                if (value == null){
                    throw new Exception(String.format("Jndi key not found \"%s\"", jndiName));
                }
                XmlConfigSet configSet = XmlConfigSet.loadFileRef(configName);
                log.info(String.format("Config \"%s\" Loaded From JNDI", configName));
                return configSet;
            }
        };

    }

    public static Callable<ConfigSet> fileFromSystemPropertiesFactory(){
        return new Callable<ConfigSet>(){
            public ConfigSet call() throws Exception {
                log.debug(String.format("Config: Attempting SystemProperties, %s", CONFIG_FILENAME));
                // from records the source for the log line and is switched to the environment
                // variable when the property is empty.
                String from = "JavaProp -D" + CONFIG_FILENAME;
                String configFilename = System.getProperty(CONFIG_FILENAME);
                if (StringUtil.isEmpty(configFilename)){
                    log.debug(String.format("Config: Attempting ENV, %s",CONFIG_ENV_FILENAME));
                    configFilename = System.getenv(CONFIG_ENV_FILENAME);
                    from = "Environment " + CONFIG_ENV_FILENAME;
                }
                if (StringUtil.isEmpty(configFilename)){
                    throw new Exception("System Property \"" + CONFIG_FILENAME + "\"not set ");
                }
                XmlConfigSet configSet = XmlConfigSet.loadFileRef(configFilename);
                log.info(String.format("Config \"%s\" Loaded From %s", configFilename, from));
                return configSet;
            }
        };
    }

    /**
     * Create a config from hostname.config.xml in the classpath
     */
    public static Callable<ConfigSet> fileFromHostnameClasspathFactory(){
        return new Callable<ConfigSet>(){
            public ConfigSet call() throws Exception {
                try {
                    log.debug(String.format("Config: Attempting Hostname Config Lookup"));
                    // For a host named build01 the file loaded is build01.config.xml.
                    String hostname = InetAddress.getLocalHost().getHostName();
                    String filename = String.format("%s.config.xml", hostname);
                    XmlConfigSet configSet = XmlConfigSet.loadFileRef(filename);
                    log.info(String.format("Config \"%s\" From Hostname", filename));
                    return configSet;
                } catch (UnknownHostException ex) {
                    throw new FatalException(ex);
                }
            }
        };
    }

    public static Callable<ConfigSet> fileFromNameClasspathFactory(final String name){
        return new Callable<ConfigSet>(){
            public ConfigSet call() throws Exception {
                log.debug("Loading Config by name:" + name);
                XmlConfigSet configSet = XmlConfigSet.loadFileRef(name);
                log.info(String.format("Config \"%s\" From Classpath", name));
                return configSet;
            }
        };
    }


    /**
     * Loads config.<contextPath>.xml; a context path of /shop gives config./shop.xml as the name
     * passed to loadFileRef.
     */
    public static Callable<ConfigSet> fileFromServletContextFactory(final ServletContext context){
        return new Callable<ConfigSet>(){
            public ConfigSet call() throws Exception {
                try {
                    log.info(String.format("Attempting ServletContext Config Lookup"));
                    String contextPath = context.getContextPath();
                    String filename =  String.format("config.%s.xml",contextPath);
                    return XmlConfigSet.loadFileRef(filename);
                } catch (IncompatibleClassChangeError ex){ // here to handle NoSuchMethod errors for pre servlet2.5
                    // A missing getContextPath() is reported with this message; other errors propagate.
                    throw new FatalException("Does not implement Servlet 2.5, cannot load context root to determine config");
                }
            }
        };
    }


    public static ConfigSetLoader loadedStandardSet(){
        ConfigSetLoader loader = new ConfigSetLoader();
        // Pre-set with an empty MutableConfigSet so code can set temporary keys at the front of
        // the chain.
        loader.addConfigSet(TEMP_CONFIG).setConfigSet(new MutableConfigSet()); // allow code to set temp keys
        // cmdline, j2ee and aws get placeholders that are filled later through setConfigSet,
        // without relinking the chain.
        loader.addConfigSet(CMDLINE_CONFIG).definePlaceHolder();
        // When constructed here this set has no successor yet, so its file path cannot be found;
        // it looks again on later access, once the chain is linked and its next set is the java
        // one.
        loader.addConfigSet(LOCAL_OVERRIDE_CONFIG).setConfigSet(new FileMutableConfigSet(CONFIG_LOCAL_OVERRIDE_FILE_KEY));
        loader.addConfigSet(JAVA_CONFIG).setConfigSet(new JavaSystemConfigSet());
        loader.addConfigSet(ENV_CONFIG).setConfigSet(new EnvConfigSet());
        loader.addConfigSet(J2EE_CONFIG).definePlaceHolder();
        loader.addConfigSet(AWS_CONFIG).definePlaceHolder();
        // The only node built from loaders; if -Dconfig.filename, DF_CONFIG and the hostname file
        // all fail, the first get() throws.
        loader.addConfigSet(FILE_CONFIG)
                .addLoader(fileFromSystemPropertiesFactory())
                .addLoader(fileFromHostnameClasspathFactory());
        return loader;
    }

    /** withDef 'withDefault' - Same as loadedStandardSet, but also loads defConfigName */
    public static ConfigSetLoader loadedStandardSetWithDef(String defConfigName){
        ConfigSetLoader loader = loadedStandardSet();
        // addConfigSet on an existing name returns that node, so defConfigName becomes a third
        // file loader, tried only after the other two fail.
        loader.addConfigSet(FILE_CONFIG)
                .addLoader(fileFromNameClasspathFactory(defConfigName));
        return loader;
    }

    public static ConfigSetLoader loadedStandardOrEmptySet(){
        ConfigSetLoader loader = loadedStandardSet();
        // This fallback always returns an empty set, so the file node's loop always ends with a
        // non-null set and get() does not throw for a missing file.
        loader.addConfigSet(FILE_CONFIG)
                .addLoader(new Callable<ConfigSet>(){
                    public ConfigSet call() throws Exception {
                        return new MutableConfigSet(); // will prevent standard set from throwing exceptions
                    }
                });
        return loader;
    }

    /**
     * Each call creates a new loader and reads every source again; callers wanting one shared set
     * should keep the result.
     */
    public static ConfigSet getStandardSet(String defConfigName){
        return loadedStandardSetWithDef(defConfigName).get();
    }
    public static ConfigSet getStandardSet(){
        return loadedStandardSet().get();
    }
    public static ConfigSet getStandardOrEmptySet(){
        return loadedStandardOrEmptySet().get();
    }
}
