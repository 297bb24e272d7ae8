/*
 * Entry servlet that picks a router by servlet path, using a factory supplied by a subclass, and
 * hands each request to that router; HTTP code exceptions become plain-text replies with their
 * status, and the factory is closed after every request.
 */
package welmevia.shared.rmi.server;

import welmevia.shared.http.HttpCodeException;
import welmevia.shared.io.IoUtil;
import welmevia.shared.io.MimeType;
import welmevia.shared.util.Factory;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class RmiServlet extends HttpServlet {
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        Factory<RmiServletRouter> contextFactory = getContextFactory(request.getServletPath());
        try {
            RmiServletRouter context = contextFactory.getInstance();
            context.handleRequest(request, response);
        }
        catch (HttpCodeException ex) {
            // The router throws this, among other cases, when no handler matched; its message
            // becomes the plain-text body.
            response.setStatus(ex.getStatusCode());
            response.setContentType(MimeType.TEXT_PLAIN.getType());
            IoUtil.writeString(response.getOutputStream(), ex.getMessage());
            response.getOutputStream().flush();
        }
        catch (Exception ex) {
            // Any other failure is left to the container as a ServletException.
            throw new ServletException(ex);
        }
        finally {
            contextFactory.close();
        }
    }

    /**
     * Called once per request with the servlet path; the returned factory is closed when that
     * request ends.
     */
    protected abstract Factory<RmiServletRouter> getContextFactory(String servletPath);
}
