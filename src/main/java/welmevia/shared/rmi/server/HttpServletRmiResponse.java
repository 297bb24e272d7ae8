/*
 * Adapts an HttpServletResponse to RmiResponse by passing status, headers, content type and the
 * output stream straight to the servlet response. The content length goes through
 * HttpUtil.setContentLength.
 */
package welmevia.shared.rmi.server;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import welmevia.shared.http.HttpUtil;

public class HttpServletRmiResponse implements RmiResponse {
    private final HttpServletResponse response;

    public HttpServletRmiResponse(HttpServletResponse response) {
        this.response = response;
    }

    @Override
    public OutputStream openOutputStream() throws IOException {
        return response.getOutputStream();
    }

    @Override
    public void setLength(long bytes) {
        HttpUtil.setContentLength(response, bytes);
    }

    @Override
    public void setContentType(String contentType) {
        response.setContentType(contentType);
    }

    @Override
    public void setStatusCode(int code) {
        response.setStatus(code);
    }

    @Override
    public void setHeader(String key, String value) {
        response.setHeader(key, value);
    }
}
