/*
 * Returns the response body as text; addSimpleHandler writes it and marks the request handled.
 */
package welmevia.shared.jetty;

import org.jetbrains.annotations.NotNull;
import org.mortbay.jetty.Request;
import org.mortbay.jetty.Response;

public interface JettySimpleHandler {

  String handle(@NotNull Request request, @NotNull Response response) throws Exception;
}
