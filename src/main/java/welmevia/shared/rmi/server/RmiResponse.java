/*
 * Server-side response: an output message plus status code and headers.
 */
package welmevia.shared.rmi.server;

import welmevia.shared.io.OutputStreamMessage;

public interface RmiResponse extends OutputStreamMessage {
    void setStatusCode(int code);

    void setHeader(String key, String value);
}
