/*
 * Proxies each incoming request to destUrl joined with the request's path info, forwarding
 * headers, parameters and the HTTP method, then streams the upstream status, headers and body
 * back. Each request is recorded as a RequestEvent in a total count and a recent-events buffer,
 * both shared across concurrent requests and guarded by this handler's lock. A df-debug parameter
 * switches to an HTML status page built from that shared state, and upstream is never contacted. A
 * df-filename parameter is cleaned up and sent back as a Content-Disposition filename. The finally
 * block stamps the event's finish time and closes the proxy request on every path.
 */
package welmevia.shared.jetty;

import welmevia.shared.collection.ArrayBuffer;
import welmevia.shared.collection.Buffer;
import welmevia.shared.collection.CollectionUtil;
import welmevia.shared.http.HttpRequest;
import welmevia.shared.http.HttpRequestFactory;
import welmevia.shared.http.HttpResponse;
import welmevia.shared.http.HttpUtil;
import welmevia.shared.io.InputStreamMessage;
import welmevia.shared.io.InputStreamMessages;
import welmevia.shared.io.IoUtil;
import welmevia.shared.io.MimeType;
import welmevia.shared.io.SizeInBytes;
import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.util.DateUtil;
import welmevia.shared.util.StringUtil;
import welmevia.shared.util.TimeDelta;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import org.mortbay.jetty.Request;
import org.mortbay.jetty.Response;

public class DownloadProxyHandler implements JettyHandler {

  /**
   * Its first value becomes the download filename; it is consumed here and never forwarded
   * upstream.
   */
  public static final String FILENAME_PARAM = "df-filename";
  /**
   * Any value at all turns the request into the debug page; like the filename parameter, it is not
   * forwarded.
   */
  public static final String DEBUG_PARAM = "df-debug";

  private final HttpRequestFactory factory;
  private final String destUrl;
  /**
   * When non-null it replaces the upstream content type on every proxied body; when null the
   * upstream type is passed through.
   */
  private final String contentType;
  private final long started = System.currentTimeMillis();
  /**
   * Guarded by this; it stops at Long.MAX_VALUE instead of wrapping to a negative value.
   */
  private long countTotal = 0;
  /**
   * Guarded by this; the debug page copies it under the lock before iterating.
   */
  private final Buffer<RequestEvent> recentEvents = new ArrayBuffer<RequestEvent>(10);

  /**
   * @param factory      the request factory to use
   * @param destUrl      the url that we'll download from
   * @param contentType  optionally forces the content/type (leave null to just pass it along)
   */
  public DownloadProxyHandler(HttpRequestFactory factory, String destUrl, String contentType) {
    this.factory = factory;
    this.destUrl = destUrl;
    this.contentType = contentType;
  }

  @Override
  public void handleJettyRequest(String target, Request request, Response response) throws Exception {
    // The request is marked handled before anything else, so a dispatcher that checks isHandled
    // stops after this handler on every path, including the debug page, the 400 return and a
    // thrown exception.
    request.setHandled(true);

    RequestEvent event = new RequestEvent(request.getRemoteAddr(), request.getPathInfo());
    synchronized (this) {
      if (this.countTotal < Long.MAX_VALUE) {
        this.countTotal++;
      }
      this.recentEvents.add(event);
    }

    String destFullUrl = StringUtil.combine(destUrl, "/", request.getPathInfo());

    HttpRequest proxyRequest = factory.newRequest(destFullUrl);

    try {
      // Connecting may take up to 10 seconds; a single chunk read may take up to 5 minutes.
      proxyRequest.setTimeoutConnecting(new TimeDelta().addSeconds(10));
      proxyRequest.setTimeoutChunkRead(new TimeDelta().addMinutes(5));

      boolean debugging = false;

      // Each value of a repeated header is added separately, so multi-valued headers reach
      // upstream intact.
      for (Enumeration headerIt = request.getHeaderNames(); headerIt.hasMoreElements();) {
        final String headerName = headerIt.nextElement().toString();
        for (Enumeration headerValues = request.getHeaders(headerName); headerValues.hasMoreElements();) {
          String headerValue = headerValues.nextElement().toString();
          proxyRequest.addHeader(headerName, headerValue);
        }
      }

      for (Enumeration paramNames = request.getParameterNames(); paramNames.hasMoreElements();) {
        final String paramName = paramNames.nextElement().toString();
        final String[] paramValues = request.getParameterValues(paramName);

        // The length check matters: a df- name with no values falls through to the else branch,
        // whose loop over an empty array forwards nothing.
        if (FILENAME_PARAM.equals(paramName) && paramValues.length > 0) {
          event.filename = StringUtil.ifEmptyNull(paramValues[0]);
        }
        else if (DEBUG_PARAM.equals(paramName) && paramValues.length > 0) {
          debugging = true;
        }
        else {
          for (String paramValue : paramValues) {
            proxyRequest.addParameter(paramName, paramValue);
          }
        }
      }

      // The current event is already in the buffer with finished still 0, so the debug table shows
      // this request itself as RUNNING, even though status is set to 200. The finally block still
      // runs after the return.
      if (debugging) {
        event.status = 200;
        response.setStatus(event.status);
        response.setContentType(MimeType.TEXT_HTML.getType());
        StringBuilder builder = new StringBuilder();
        builder.append(String.format("<pre>Uptime:      %s%n", TimeDelta.toRelativeString(started)));
        long count;
        synchronized (this) {
          count = countTotal;
        }
        builder.append(String.format("Total Count: %,d%n", count));
        builder.append(String.format("%n</pre>"));
        builder.append(String.format("Recent:%n<table border=1 cellspacing=0 cellpadding=2>"));
        builder.append(event.toHeaderString());

        List<RequestEvent> events;
        synchronized (this) {
          // The snapshot is taken under the lock so that other requests adding events cannot
          // interfere while the rows are built without it; the rows are then appended in reverse
          // buffer order.
          events = new ArrayList<RequestEvent>(recentEvents);
        }
        for (RequestEvent pastEvent : CollectionUtil.reverse(events)) {
          builder.append(pastEvent);
        }
        builder.append("</table>");
        IoUtil.writeString(response.getOutputStream(), builder.toString());
        return;
      }

      // The method is lowercased, so "GET" and "get" select the same branch. doPut is called
      // without a body argument, while POST wraps the incoming stream with its declared length and
      // content type.
      final String httpMethod = request.getMethod().toLowerCase();

      HttpResponse proxyResponse;
      if ("put".equals(httpMethod)) {
        proxyResponse = proxyRequest.doPut();
      }
      else if ("post".equals(httpMethod)) {
        proxyResponse = proxyRequest.doPost(
          InputStreamMessages.fromInputStream(
            request.getInputStream(),
            request.getContentLength(),
            request.getContentType())
        );
      }
      else if ("get".equals(httpMethod)) {
        proxyResponse = proxyRequest.doGet();
      }
      else if ("delete".equals(httpMethod)) {
        proxyResponse = proxyRequest.doDelete();
      }
      else if ("head".equals(httpMethod)) {
        proxyResponse = proxyRequest.doHead();
      }
      else {
        // Any other method, such as OPTIONS, gets 400 with the method in the reason text, and
        // nothing is sent upstream.
        response.setStatus(400, "Unknown request method:" + httpMethod);
        return;
      }

      // Pass along headers
      for (String headerName : proxyResponse.getHeaderNames()) {
        if ("Content-Type".equals(headerName) || "Content-Length".equals(headerName)) {
          // Skip.  These needs to be set at the stream level (in order to set contentLength correctly)
          continue;
        }
        // setHeader keeps one value per name: the value that getHeader returns.
        String headerValue = proxyResponse.getHeader(headerName);
        response.setHeader(headerName, headerValue);
      }

      if (event.filename != null) {
        // The cleanup overwrites event.filename, so the debug table shows the cleaned name. A
        // double quote is among the translated characters, which keeps the quoted filename
        // parameter in the header well formed.
        event.filename = StringUtil.toASCII(event.filename, '?');
        event.filename = StringUtil.translate(event.filename, "/:\\\"", "-");
        response.setHeader("Content-Disposition", "inline; filename=\"" + event.filename + "\"");
      }
      event.status = proxyResponse.getResponseCode();
      response.setStatus(event.status);

      InputStreamMessage proxyResponseMessage = proxyResponse.getMessage();
      // With no upstream message, no body is written and event.size stays 0, so the debug table
      // shows an empty size cell.
      if (proxyResponseMessage != null) {
        event.size = proxyResponseMessage.getLength();
        // The length and type are set before the output stream is written, because headers cannot
        // change once body bytes are committed.
        HttpUtil.setContentLength(response, event.size);
        if (contentType != null) {
          response.setContentType(contentType);
        }
        else {
          response.setContentType(proxyResponseMessage.getContentType());
        }

        IoUtil.copy(proxyResponseMessage.openInputStream(), response.getOutputStream());
      }

    }
    catch (Exception ex) {
      // The exception is kept for the debug table's EX column and then rethrown, so the caller
      // still sees the failure.
      event.ex = ex;
      throw ex;
    }
    finally {
      event.finished = System.currentTimeMillis();
      proxyRequest.close();
    }
  }

  /**
   * Per-request record that renders itself as one row of the debug table. It is a non-static inner
   * class; fields are written by the request thread and read when a debug page is built.
   */
  private class RequestEvent {
    private final String requestIp;
    private final long started;
    /**
     * 0 means the request is still running; toString switches on this value.
     */
    private long finished = 0;
    private String filename;
    private String url;
    private long size;
    private int status = 0;
    private Exception ex = null;

    private RequestEvent(String requestIp, String url) {
      this.requestIp = requestIp;
      this.url = url;
      this.started = System.currentTimeMillis();
    }

    /**
     * The column order here must match the cell order that toString emits.
     */
    public String toHeaderString() {
      return "<tr><th>IP</th><th>URL</th><th>AS</th><th>STARTED</th><th>RUNTIME</th><th>STATUS</th><th>SIZE</th><th>EX</th></tr>";
    }

    // Escapes request-supplied text before it is written into the debug table
    private String escapeHtml(String text) {
      if (text == null) {
        return null;
      }
      return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder("<tr>");
      builder.append("<td align=left>").append(requestIp).append("</td>");
      builder.append("<td align=left>").append(escapeHtml(url)).append("</td>");
      if (filename != null) {
        builder.append("<td align=left>").append(escapeHtml(filename)).append("</td>");
      }
      else {
        builder.append("<td>&nbsp;</td>");
      }

      builder.append("<td align=left>").append(DateUtil.toStringISO8601(new Date(started))).append("</td>");


      // For example, started=1000 and finished=0 gives the time elapsed until now plus RUNNING;
      // once finished is set, the fixed runtime and the numeric status are shown.
      if (finished > 0) {
        builder.append("<td align=left>").append(new TimeDelta(started, finished)).append("</td>");
        builder.append(String.format("<td>%s</td>", status));
      }
      else {
        builder.append("<td align=left>").append(TimeDelta.toNow(started)).append("</td>");
        builder.append("<td>RUNNING</td>");
      }

      // A size of 0, meaning no body or no length recorded, shows as an empty cell rather than a
      // zero size.
      if (size > 0) {
        builder.append("<td align=left>").append(new SizeInBytes(size).format()).append("</td>");
      }
      else {
        builder.append("<td>&nbsp;</td>");
      }
      if (ex != null) {
        builder.append("<td align=left>").append(escapeHtml(ReflectUtil.toString(ex))).append("</td>");
      }
      else {
        builder.append("<td>&nbsp;</td>");
      }
      builder.append("</tr>");
      return builder.toString();
    }
  }

}
