package welmevia.shared.rest;

import welmevia.shared.collection.SMap;
import welmevia.shared.io.InputStreamMessage;
import welmevia.shared.transform.TransformException;
import welmevia.shared.util.IpAddress;

/**
 * Interface which contains a http rest request.
 */
public interface RestRequest extends InputStreamMessage {
    /**
     * The method is a plain string, so implementations are not limited to GET and POST.
     */
    String getRequestMethod();
    String getBaseUrl();
    String getRequestPath();
    String getUserAgent();
    IpAddress getIpAddress();
    String getTraceId();
    String getUrl();

    /**
     * This reads one named parameter. writeParameters copies all of them into a map.
     */
    String getParameter(String name);

    /**
     * Save parameters into node
     * @param nodeMap
     * @throws TransformException
     */
    void writeParameters(SMap nodeMap) throws TransformException;
}
