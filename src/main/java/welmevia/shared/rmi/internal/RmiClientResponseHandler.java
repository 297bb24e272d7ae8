/*
 * Client side of a response mapping: it recognizes a response and decodes it.
 */
package welmevia.shared.rmi.internal;

import welmevia.shared.http.HttpResponse;

public interface RmiClientResponseHandler {
  public boolean isApplicable(HttpResponse response);

  public Object clientHandleResponse(Object[] methodParameters, HttpResponse response) throws Exception;
}
