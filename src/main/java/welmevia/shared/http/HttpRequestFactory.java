/*
 * Creates an HttpRequest for a URL; the factory itself is Serializable.
 */
package welmevia.shared.http;

import java.io.Serializable;

public interface HttpRequestFactory extends Serializable {
    HttpRequest newRequest(String url);
}
