/*
 * Serves one fixed message for every request: it sets the message's content type and long length,
 * then copies a freshly opened stream of the message into the response.
 */
package welmevia.shared.jetty;

import welmevia.shared.io.InputStreamMessage;
import welmevia.shared.io.IoUtil;

import org.mortbay.jetty.Request;
import org.mortbay.jetty.Response;

public class JettyFileHandler implements JettyHandler {

  private final InputStreamMessage message;

  public JettyFileHandler(InputStreamMessage message) {
    this.message = message;
  }

  @Override
  public void handleJettyRequest(String target, Request request, Response response) throws Exception {
    response.setContentType(message.getContentType());
    response.setLongContentLength(message.getLength());
    IoUtil.copy(message.openInputStream(), response.getOutputStream());
  }

}
