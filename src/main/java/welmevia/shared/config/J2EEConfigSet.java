/*
 * Exposes a servlet context's init parameters as config keys under the j2ee prefix, plus two
 * computed keys, contextPath and serverInfo, read from the context on each lookup.
 */
package welmevia.shared.config;

import welmevia.shared.collection.CollectionUtil;

import java.util.Collection;
import java.util.List;

import javax.servlet.ServletContextEvent;

public class J2EEConfigSet extends ExternalConfigSet {

    public static final String PREFIX = "j2ee";
    public static final String CONTEXT_PATH_KEY = "contextPath";// servlet 2.5 required
    public static final String SERVER_INFO_KEY = "serverInfo";

    private final ServletContextEvent contextEvent;

    public J2EEConfigSet(ServletContextEvent contextEvent) {
        super(PREFIX);
        this.contextEvent = contextEvent;
    }

    public J2EEConfigSet(ConfigSet parent, ServletContextEvent contextEvent) {
        super(PREFIX, parent);
        this.contextEvent = contextEvent;
    }

    /**
     * Inserting serverInfo and then contextPath at index 0 gives contextPath, serverInfo, then the
     * init parameter names.
     */
    protected Collection<String> getExternalKeys() {
        List<String> list = CollectionUtil.toList(contextEvent.getServletContext().getInitParameterNames());
        list.add(0, SERVER_INFO_KEY); // order up the front
        list.add(0, CONTEXT_PATH_KEY); // order up the front
        return list;
    }

    /**
     * The two computed keys are checked first, so an init parameter named contextPath or
     * serverInfo is never read. On a container without getContextPath the NoSuchMethodError yields
     * null.
     */
    protected String getExternal(String externalKey) {
        if (CONTEXT_PATH_KEY.equals(externalKey)) {
            try {
                return contextEvent.getServletContext().getContextPath();
            } catch (NoSuchMethodError ex) {
                // do nothing for older servlet 2.4 implementations
                return null;
            }
        } else if (SERVER_INFO_KEY.equals(externalKey)){
            return contextEvent.getServletContext().getServerInfo();
        }
        return contextEvent.getServletContext().getInitParameter(externalKey);
    }

    public String getName() {
        return PREFIX;
    }
}
