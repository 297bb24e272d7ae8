package welmevia.shared.rmi.internal;

import welmevia.shared.rmi.server.RmiResponse;

import java.io.IOException;

public interface RmiServerResponseHandler {

    Class getHandledType();

    /**
     * Handles the response after a method invocation
     *
     * @param result the return result of the method
     */
    void serverHandleResponse(Object result, RmiResponse response) throws IOException;

}
