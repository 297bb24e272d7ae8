/*
 * Result model for methods whose return value produces no response body. The server writes
 * nothing. The client returns null unless a handler was attached with setResponseMessageHandler;
 * in that case the handler reads the response and its return value is passed back as the call's
 * result.
 */
package welmevia.shared.rmi.internal;

import welmevia.shared.http.HttpResponse;
import welmevia.shared.rmi.server.RmiResponse;

import java.io.IOException;

/**
 * No return value, the response can be read with an optional {@link RmiClientResponseHandler}
 */
public class RmiVoidResultModel implements RmiResultModel {
    private final Class type;
    /**
     * Optional and mutable. It only takes part if it is set before clientHandleResponse runs.
     */
    private RmiClientResponseHandler handler;

    public RmiVoidResultModel(Class type) {
        this.type = type;
    }

    public void setResponseMessageHandler(RmiClientResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public boolean isApplicable(HttpResponse response) {
        return response.isOk();
    }

    @Override
    public Object clientHandleResponse(Object[] methodParameters, HttpResponse response) throws Exception {
        if (handler == null) {
            return null;
        }
        return handler.clientHandleResponse(methodParameters, response);
    }

    @Override
    public Class getHandledType() {
        return type;
    }

    @Override
    public void serverHandleResponse(Object result, RmiResponse response) throws IOException {
        //No response message to give
    }

    @Override
    public String toString() {
        String handlerStr = "";
        if (handler != null) {
            handlerStr = "(" + handler + ") ";
        }
        return String.format("ResponseMessage <- (void) %s(ResponseHandler 200-299)", handlerStr);
    }
}
