/*
 * Diagnostic servlet that echoes, as plain text, how the container split the incoming URL into
 * path info, servlet path, context path, URI and full URL, then answers 200.
 */
package welmevia.shared.rmi.server;

import java.io.IOException;
import java.io.PrintStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TestRequestServlet extends HttpServlet {
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setContentType("text/plain");
        PrintStream out = new PrintStream(response.getOutputStream());
        out.printf("PathInfo:%s%n", request.getPathInfo());
        out.printf("ServletPath:%s%n", request.getServletPath());
        out.printf("ContextPath:%s%n", request.getContextPath());
        out.printf("RequestURI:%s%n", request.getRequestURI());
        out.printf("RequestURL:%s%n", request.getRequestURL());
        // The body is already written to the stream here, and the status is set before the flush
        // pushes it out.
        response.setStatus(HttpServletResponse.SC_OK);
        out.flush();
    }
}
