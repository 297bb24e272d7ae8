/*
 * Request data an HttpRequestTemplate reads when matching: method, resource, parameters.
 */
package welmevia.shared.http.template;

import java.util.Set;

public interface HttpRequestTemplateInput {
    public String getMethod();
    public String getResource();
    public String getParameter(String name);
    public Set<String> getParameterNames();
}
