/*
 * Receives the resource and parameters an HttpRequestTemplate generates.
 */
package welmevia.shared.http.template;

public interface HttpRequestTemplateOutput {
    public void setResource(String resource);
    public void setParameter(String name, String value);
}
