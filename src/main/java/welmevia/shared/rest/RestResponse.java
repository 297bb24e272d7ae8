package welmevia.shared.rest;

import welmevia.shared.io.OutputStreamMessage;

/**
 * Interface which contains an http rest response.
 */
public interface RestResponse extends OutputStreamMessage {
    /**
     * The status and headers set here go with the body written through openOutputStream.
     */
    void setStatus(int code);
    int getStatus();
    void setHeader(String key, String value);
}
