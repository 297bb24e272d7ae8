/*
 * Server-side view of an RMI call: HTTP request input for template matching, plus its body
 * message.
 */
package welmevia.shared.rmi.server;

import welmevia.shared.http.template.HttpRequestTemplateInput;
import welmevia.shared.io.InputStreamMessage;

import java.io.IOException;

public interface RmiRequest extends HttpRequestTemplateInput {

    InputStreamMessage getMessage() throws IOException;
}
