/*
 * Extends the direct server with a single Jetty handler that routes requests by path. Targets
 * registered through addHandler and its helpers are wrapped in HandlerWrapper and stored in a
 * sorted multimap under their normalized resource. For each request, the dispatcher looks up
 * handlers under each successively shorter form of the target and tries every wrapper there until
 * one marks the request handled. A request for "/" gets a 200 help page, and a request with no
 * handler gets a 400 help page; both list all registered handlers. A handler exception stops the
 * search with status 417.
 */
package welmevia.shared.jetty;

import welmevia.shared.collection.MultiValueMap;
import welmevia.shared.io.InputStreamMessage;
import welmevia.shared.io.InputStreamMessages;
import welmevia.shared.io.IoUtil;
import welmevia.shared.util.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.List;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mortbay.jetty.Handler;
import org.mortbay.jetty.HttpConnection;
import org.mortbay.jetty.Request;
import org.mortbay.jetty.Response;
import org.mortbay.jetty.handler.AbstractHandler;
import org.mortbay.jetty.webapp.WebAppContext;

public class JettyServer extends JettyServerDirect {
  private static final Logger log = Logger.getLogger(JettyServer.class);

  /**
   * Keys are normalized resources, with a leading slash and no trailing slash. The TreeMap keeps
   * the help listing sorted, and each key may hold several wrappers, tried in list order.
   */
  private final MultiValueMap<String, HandlerWrapper> handlerMap =
    new MultiValueMap<String, HandlerWrapper>(new TreeMap());

  public JettyServer(int port) {
    super(port);
    // This is registered as the server's Jetty handler; the routing addHandler overloads below
    // only fill handlerMap.
    super.addHandler(new AbstractHandler() {
      @Override
      public void handle(String fullTarget, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, int dispatch) throws IOException, ServletException {
        // The servlet objects are cast when they are already Jetty types; otherwise the Request
        // and Response are taken from the current connection.
        Request request = (httpServletRequest instanceof Request
          ? (Request) httpServletRequest
          : HttpConnection.getCurrentConnection().getRequest()
        );
        Response response = (httpServletResponse instanceof Response
          ? (Response) httpServletResponse
          : HttpConnection.getCurrentConnection().getResponse()
        );

        // An exact "/" always gets the help page before any lookup, so a handler whose resource is
        // "/" is never invoked for that exact path.
        if (fullTarget.equals("/")) {
          _printHelp(fullTarget, request, response, HttpServletResponse.SC_OK);
          return;
        }

        // Try to find a handler
        log.debug(String.format("%d:Received (%s:%s)", getPort(), request.getMethod(), fullTarget));
        String searchTarget = fullTarget + "/";
        // Each pass shortens searchTarget with StringUtil.head and checks the keys it produces,
        // stopping once the string is empty.
        while (searchTarget.length() > 0) {
          searchTarget = StringUtil.head(searchTarget, "/", -1);
          List<HandlerWrapper> handlers = handlerMap.getList(searchTarget);
          // A wrapper whose method does not match does nothing and leaves the request unhandled,
          // so the loop moves on to the next wrapper and then to shorter keys.
          for (HandlerWrapper wrapper : handlers) {
            try {
              wrapper.handle(fullTarget, request, response, dispatch);
            }
            catch (Exception ex) {
              log.error(String.format("Handler(%s:%s) threw Exception", request.getMethod(), searchTarget), ex);
              response.setStatus(HttpServletResponse.SC_EXPECTATION_FAILED);
              request.setHandled(true);
              return;
            }
            if (request.isHandled()) {
              return;
            }
          }
        }

        if (!request.isHandled()) {
          log.debug(String.format("%d:No Handler for (%s:%s)", getPort(), request.getMethod(), searchTarget));
          _printHelp(fullTarget, request, response, HttpServletResponse.SC_BAD_REQUEST);
        }
      }

      // Marks the request handled, then writes the registered handlers as links sorted by key. The
      // "No Handler" line appears only for non-200 codes, with the method and target escaped.
      private void _printHelp(String target, Request request, Response response, int statusCode) throws IOException {
        request.setHandled(true);
        response.setStatus(statusCode);
        response.setContentType("text/html");
        PrintWriter output = response.getWriter();
        if (statusCode != HttpServletResponse.SC_OK) {
          output.printf("No Handler found for \"%s:%s\"<br/>%n", escapeHtml(request.getMethod()), escapeHtml(target));
        }
        output.println("<ul>");
        for (String key : handlerMap.keySet()) {
          for (HandlerWrapper wrapper : handlerMap.getList(key)) {
            output.printf("<li>%s: %s</li>%n", key, wrapper.toHtml());
          }
        }
        output.println("</ul>");
        output.flush();
      }

    });
  }

  /**
   * The given name labels the help-page link; a null name falls back to the trimmed target.
   */
  public void addHandler(String target, String name, final JettyHandler handler) {
    HandlerWrapper wrapper = new HandlerWrapper(target, name, new JettyHandlerAdaptor(handler));
    // Registration goes by normalized resource, so "files/" and "/files" end up under the same
    // key.
    handlerMap.put(wrapper.getResource(), wrapper);
  }

  public void addHandler(final String target, final JettyHandler handler) {
    HandlerWrapper wrapper = new HandlerWrapper(target, new JettyHandlerAdaptor(handler));
    handlerMap.put(wrapper.getResource(), wrapper);
  }

  public void addHandler(String target, Handler handler) {
    HandlerWrapper wrapper = new HandlerWrapper(target, handler);
    handlerMap.put(wrapper.getResource(), wrapper);
  }

  public void addFile(final String target, final InputStreamMessage message) {
    final JettyFileHandler handler = new JettyFileHandler(message);
    addHandler(target, handler);
  }

  public void addSimpleHandler(final String target, final JettySimpleHandler handler) {
    // The returned text is written to the output stream before the request is marked handled, so
    // an exception from the handler leaves it unhandled.
    addHandler(target, new JettyHandler() {
      @Override
      public void handleJettyRequest(@NotNull String target, @NotNull Request request, @NotNull Response response) throws Exception {
        String text = handler.handle(request, response);
        IoUtil.writeString(response.getOutputStream(), text);
        request.setHandled(true);
      }
    });
  }

  public void addClasspathFile(final String target, final String filepath) {
    // The content type is always "text/plain", whatever the file holds.
    InputStreamMessage message = InputStreamMessages.fromClasspath(
      getClass(),
      filepath,
      "text/plain");
    addFile(target, message);
  }


  /**
   * The package is resolved as a class-loader resource, and its URL becomes the resource base of a
   * WebAppContext mounted at target. A missing package fails here with a NullPointerException that
   * names it.
   */
  public void addServletJspContext(final String target, String packageName) {
    URL packageUrl = getClass().getClassLoader().getResource(packageName);
    if (packageUrl == null) {
      throw new NullPointerException("Package not found: " + packageName);
    }
    String urlStr = packageUrl.toExternalForm();
    addHandler(
      target,
      new WebAppContext(target, urlStr)
    );
  }

  /**
   * Registers the handler under the target it reports itself.
   */
  public void addHandler(final JettyTargetedHandler handler) {
    this.addHandler(handler.getTarget(), handler);
  }

  /**
   * The ampersand is replaced first, so the entities produced by the later replacements are not
   * escaped a second time.
   */
  private static String escapeHtml(String text) {
    if (text == null) {
      return null;
    }
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
      .replace("\"", "&quot;").replace("'", "&#39;");
  }

  /**
   * Parses a target of the form "resource" or "METHOD:resource" and, when the method is set, runs
   * the wrapped handler only for matching requests. For example, "files/" has no colon, so the
   * resource becomes "files", then "/files".
   */
  private static class HandlerWrapper {
    private final String method;
    private String resource;
    private final String name;
    private final Handler handler;

    private HandlerWrapper(String target, Handler handler) {
      this(target, target, handler);
    }

    private HandlerWrapper(String target, String name, Handler handler) {
      // The target is trimmed before the name fallback, so a defaulted name is trimmed too.
      target = target.trim();
      if (name == null) {
        this.name = target;
      }
      else {
        this.name = name;
      }
      this.handler = handler;
      if (target.contains(":")) {
        method = StringUtil.head(target, ":");
        resource = StringUtil.tail(target, ":", -1);
      }
      else {
        method = null;
        resource = target;
      }

      // Only one trailing slash is removed; "/" becomes "" here and is restored to "/" by the next
      // step.
      if (resource.endsWith("/")) {
        resource = resource.substring(0, resource.length() - 1);
      }

      if (!resource.startsWith("/")) {
        resource = "/" + resource;
      }
    }

    public void handle(String target, Request request, Response response, int dispatch) throws Exception {
      // A null method matches every request; otherwise the method is compared ignoring case.
      if (this.method == null || request.getMethod().equalsIgnoreCase(this.method)) {
        handler.handle(target, request, response, dispatch);
      }
    }

    public String getResource() {
      return this.resource;
    }

    public String toHtml() {
      return String.format("<a href=\"%s\">%s</a>", resource, name);
    }

    @Override
    public String toString() {
      return toHtml();
    }
  }

}
