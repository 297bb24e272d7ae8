/*
 * Gives a JettyHandler Jetty's own Request and Response even when the servlet objects it gets are
 * wrapped, then calls it with the target and turns its failures into the only exception types
 * handle may declare.
 */
package welmevia.shared.jetty;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.HttpConnection;
import org.mortbay.jetty.Request;
import org.mortbay.jetty.Response;
import org.mortbay.jetty.handler.AbstractHandler;

/**
 * Adapts a JettyHandler to Jetty's Handler. The JettyHandler marks the request handled itself.
 */
public class JettyHandlerAdaptor extends AbstractHandler {
  private final JettyHandler handler;

  public JettyHandlerAdaptor(JettyHandler handler) {
    this.handler = handler;
  }

  @Override
  public void handle(String target, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, int dispatch) throws IOException, ServletException {
    // A wrapped request is not a Jetty Request, so the one behind it is taken from the connection
    // Jetty reports as current.
    Request request = (httpServletRequest instanceof Request
      ? (Request) httpServletRequest
      : HttpConnection.getCurrentConnection().getRequest()
    );
    Response response = (httpServletResponse instanceof Response
      ? (Response) httpServletResponse
      : HttpConnection.getCurrentConnection().getResponse()
    );

    try {
      handler.handleJettyRequest(target, request, response);
    }
    catch (IOException | ServletException | RuntimeException ex) {
      // IOException, ServletException and unchecked exceptions pass through unchanged; only other
      // checked exceptions get wrapped.
      throw ex;
    }
    catch (Exception ex) {
      throw new ServletException(ex);
    }
  }
}
