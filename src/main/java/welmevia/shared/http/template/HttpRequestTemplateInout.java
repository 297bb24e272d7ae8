/*
 * Holds a request's method, resource and parameters so one object can serve as both match input
 * and generation output; HttpRequestTemplate fills it through generateRequest and then reads it
 * back or turns it into a URL. Parameter names are lower-cased on both set and get, so lookups
 * ignore case.
 */
package welmevia.shared.http.template;

import welmevia.shared.util.Url;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class HttpRequestTemplateInout implements HttpRequestTemplateInput, HttpRequestTemplateOutput, Serializable {

    private  String method;
    private String resource;
    private final Map<String, String> parameterMap = new HashMap<String, String>(7);

    public HttpRequestTemplateInout() {
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getParameter(String name) {
        return parameterMap.get(name.toLowerCase());
    }

    public void setParameter(String name, String value) {
        parameterMap.put(name.toLowerCase(), value);
    }

    public Set<String> getParameterNames() {
        return parameterMap.keySet();
    }

    public String toUrl() {
        return toUrl(null);
    }

    /**
     * Each addParameter result replaces url; parameters follow HashMap iteration order, not
     * definition order.
     */
    public String toUrl(String host) {
        Url url = new Url(host, resource);
        for ( Map.Entry entry : parameterMap.entrySet() ) {
            url = url.addParameter(entry.getKey().toString(), entry.getValue());
        }
        return url.toString();
    }
}
