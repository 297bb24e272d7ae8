/*
 * Callback that receives the target plus Jetty's request and response; it may throw any exception.
 */
package welmevia.shared.jetty;

import org.jetbrains.annotations.NotNull;
import org.mortbay.jetty.Request;
import org.mortbay.jetty.Response;

public interface JettyHandler {

  void handleJettyRequest(
    @NotNull String target,
    @NotNull Request request,
    @NotNull Response response
  ) throws Exception;
}
