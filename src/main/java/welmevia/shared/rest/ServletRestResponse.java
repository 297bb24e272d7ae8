package welmevia.shared.rest;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import welmevia.shared.http.HttpUtil;

/**
 * Adapts a servlet response to RestResponse.
 */
public class ServletRestResponse implements RestResponse {
    private final HttpServletResponse response;
    /**
     * The servlet response cannot be asked for its status, so the last one set is kept here. An
     * unset status reads as 200.
     */
    private int status = HttpServletResponse.SC_OK;

    public ServletRestResponse(HttpServletResponse response) {
        this.response = response;
    }

    @Override
    public void setStatus(int code) {
        this.status = code;
        response.setStatus(code);
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public void setHeader(String key, String value) {
        response.setHeader(key, value);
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
    public OutputStream openOutputStream() throws IOException {
        return response.getOutputStream();
    }
}
