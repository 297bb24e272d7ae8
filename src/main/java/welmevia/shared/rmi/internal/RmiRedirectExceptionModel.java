/*
 * Carries an exception as an HTTP 301 redirect. The server puts the exception message in the
 * Location header and writes no body. The client passes that header to the type's (String)
 * constructor and throws the result. Construction fails through AssertUtil when the type lacks
 * that constructor, so clientHandleResponse can rely on it being present.
 */
package welmevia.shared.rmi.internal;

import welmevia.shared.http.HttpResponse;
import welmevia.shared.reflect.ConstructorFinder;
import welmevia.shared.rmi.RmiContext;
import welmevia.shared.rmi.server.RmiResponse;
import welmevia.shared.util.AssertUtil;

import java.io.IOException;
import java.lang.reflect.Constructor;

public class RmiRedirectExceptionModel implements RmiExceptionModel {
  private static final int STATUS_CODE = 301;
  private final Class type;
  private final Constructor fromMessage;
  private static final ConstructorFinder FINDER = new ConstructorFinder().whereParameters(String.class);

  public RmiRedirectExceptionModel(RmiContext context, Class<? extends Exception> type) {
    this.type = type;

    this.fromMessage = FINDER.findFirst(type);
    AssertUtil.assertNotNull(fromMessage, "Must have constructor: " + type.getSimpleName() + "(String)");
  }

  @Override
  public boolean isApplicable(HttpResponse response) {
    return response.getResponseCode() == STATUS_CODE;
  }

  @Override
  public Class getHandledType() {
    return type;
  }

  @Override
  public Object clientHandleResponse(Object[] methodParameters, HttpResponse response) throws Exception {
    String location = response.getHeader("Location");
    Exception toThrow = (Exception) fromMessage.newInstance(location);
    throw toThrow;
  }

  @Override
  public void serverHandleResponse(Object result, RmiResponse response) throws IOException {
    // Only the message crosses the wire; the cause, stack trace and any other fields of the
    // exception are not sent.
    Exception ex = (Exception) result;
    response.setStatusCode(STATUS_CODE);
    response.setHeader("Location", ex.getMessage());
  }

  @Override
  public String toString() {
    return String.format("RmiRedirectException(%s %d)", getHandledType().getSimpleName(), STATUS_CODE);
  }
}
