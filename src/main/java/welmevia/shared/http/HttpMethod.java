/*
 * Lists the HTTP methods that HttpMethodRequest.call can dispatch.
 */
package welmevia.shared.http;

public enum HttpMethod {
    HEAD,
    GET,
    PUT,
    POST,
    DELETE
}
