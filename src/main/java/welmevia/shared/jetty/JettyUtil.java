/*
 * Static helpers for Jetty handlers: one starts a 200 HTML response, one joins URI segments with
 * exactly one slash between them, and one finds a request parameter by a case-insensitive name.
 */
package welmevia.shared.jetty;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.mortbay.jetty.Request;
import org.mortbay.jetty.Response;

public class JettyUtil {

  public static PrintWriter prepareHtmlWriter(Request request, Response response) throws IOException {
    request.setHandled(true);
    response.setContentType("text/html");
    response.setStatus(200);
    PrintWriter writer = response.getWriter();
    return writer;
  }

  /**
   * For example, ("a/", "/b", "c"): both sides have a slash, so one is dropped, giving "a/b";
   * neither side of "c" has one, so a slash is added, giving "a/b/c". ("a", "") gives "a/".
   */
  public static String joinUri(final CharSequence... targets) {
    StringBuilder builder = new StringBuilder();
    if (targets.length == 0) {
      return "";
    }
    builder.append(targets[0]);
    for (int i = 1; i < targets.length; i++) {
      boolean leftHasSlash = builder.length() > 0 && builder.charAt(builder.length() - 1) == '/';
      boolean rightHasSlash = targets[i].length() > 0 && targets[i].charAt(0) == '/';

      if (!(leftHasSlash || rightHasSlash)) {
        builder.append("/");
      }
      else if (leftHasSlash && rightHasSlash) {
        builder.deleteCharAt(builder.length() - 1);
      }
      builder.append(targets[i]);
    }
    return builder.toString();
  }

  /**
   * Returns the value of the first name, in enumeration order, that matches ignoring case, or null
   * when none does.
   */
  public static String getParameterIgnoreCase(HttpServletRequest request, String name) {
    for (Enumeration names = request.getParameterNames(); names.hasMoreElements();) {
      String paramName = names.nextElement().toString();
      if (paramName.equalsIgnoreCase(name)) {
        return request.getParameter(paramName);
      }
    }
    return null;
  }
}
