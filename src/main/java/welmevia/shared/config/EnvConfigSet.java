/*
 * Exposes the process environment as config keys: a variable PATH reads as osenv.PATH, while a
 * variable named config:db.url reads as db.url.
 */
package welmevia.shared.config;

import java.util.Collection;

public class EnvConfigSet extends ExternalConfigSet {

    public static final String PREFIX = "osenv";

    public EnvConfigSet() {
        super(PREFIX);
    }

    public EnvConfigSet(ConfigSet parent) {
        super(PREFIX, parent);
    }

    protected Collection<String> getExternalKeys(){
        return System.getenv().keySet();
    }
    protected String getExternal(String externalKey){
        return System.getenv(externalKey);
    }

    public String getName() {
        return "OsEnv";
    }
}
