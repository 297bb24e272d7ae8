/*
 * Views a request through a method's template: method, resource and message come from the wrapped
 * request, while parameters come only from what the template extracted. The static factory returns
 * null when the template does not match, and handleRequest relies on that to skip the method.
 */
package welmevia.shared.rmi.server;

import welmevia.shared.http.template.HttpRequestTemplate;
import welmevia.shared.io.InputStreamMessage;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

public class TemplatedRmiRequest implements RmiRequest {
    private final RmiRequest base;
    private final Map<String,String> parameters;

    public static TemplatedRmiRequest from(RmiRequest base, HttpRequestTemplate template) {
        Map<String,String> parameters = template.extractParametersSafe(base);
        if (parameters == null) {
            return null;
        }
        return new TemplatedRmiRequest(base, parameters);
    }

    private TemplatedRmiRequest(RmiRequest base, Map<String, String> parameters) {
        this.base = base;
        this.parameters = parameters;
    }

    public InputStreamMessage getMessage() throws IOException {
        return base.getMessage();
    }

    public String getMethod() {
        return base.getMethod();
    }

    public String getResource() {
        return base.getResource();
    }

    public String getParameter(String name) {
        // Names the template did not capture return null here, even if the underlying request
        // carries them.
        return parameters.get(name);
    }

    public Set<String> getParameterNames() {
        return parameters.keySet();
    }
}
