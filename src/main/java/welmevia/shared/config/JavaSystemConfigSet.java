/*
 * Exposes Java system properties as config keys under the javasys prefix, plus a computed
 * localhost.ip key whose address is taken once, when the class loads.
 */
package welmevia.shared.config;

import welmevia.shared.util.IpAddress;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class JavaSystemConfigSet extends ExternalConfigSet {

    private static final String PREFIX = "javasys";

    private static final String LOCALHOST_IP_KEY = "localhost.ip";
    /**
     * Through getLocal this key reads the user.dir property, the same value getWorkingDir returns.
     */
    public static final String WORKING_DIR_KEY = PREFIX + ".user.dir";

    private static final IpAddress address = IpAddress.getLocalHost();

    public static String getWorkingDir(){
        return System.getProperty("user.dir");
    }

    public JavaSystemConfigSet() {
        super(PREFIX);
    }

    public JavaSystemConfigSet(ConfigSet parent) {
        super(PREFIX, parent);
    }

    protected Collection<String> getExternalKeys(){
        Set<String> keys = new HashSet<String>();
        // Property keys are converted with toString because Properties keys are typed Object.
        for(Object keyObj : System.getProperties().keySet()){
            String key = keyObj.toString();
            keys.add(key);
        }
        keys.add(LOCALHOST_IP_KEY);
        return keys;
    }

    @Override
    protected String getExternal(String externalKey) {
        if(LOCALHOST_IP_KEY.equals(externalKey)){
            return address.toString();
        }
        return System.getProperty(externalKey);
    }

    public String getName() {
        return "JavaSys";
    }
}
