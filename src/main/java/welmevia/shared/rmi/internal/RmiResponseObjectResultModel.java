/*
 * Adapts an RmiResponseObjectDefinition to the RmiResultModel contract by passing every call on to
 * it: status-code applicability, client-side reading of the response, the handled type and
 * server-side writing of the result. A client checks isApplicable on the HTTP status before
 * calling clientHandleResponse, and the server passes the invoked method's return value to
 * serverHandleResponse.
 */
package welmevia.shared.rmi.internal;

import welmevia.shared.http.HttpResponse;
import welmevia.shared.rmi.RmiContext;
import welmevia.shared.rmi.server.RmiResponse;
import welmevia.shared.serialization.old.DeserializeException;

import java.io.IOException;

public class RmiResponseObjectResultModel implements RmiResultModel {
    private final RmiResponseObjectDefinition definition;

    /**
     * Builds the definition from the context and the declared type, then hands it to the
     * single-argument constructor.
     */
    public RmiResponseObjectResultModel(RmiContext context, Class type) {
        this(new RmiResponseObjectDefinition(context, type));
    }

    public RmiResponseObjectResultModel(RmiResponseObjectDefinition definition) {
        this.definition = definition;
    }

    @Override
    public boolean isApplicable(HttpResponse response) {
        return definition.isAllowedStatusCode(response.getResponseCode());
    }

    @Override
    public Object clientHandleResponse(Object[] methodParameters, HttpResponse response) throws IOException, DeserializeException {
        return definition.fromResponse(response);
    }

    @Override
    public Class getHandledType() {
        return definition.getHandledType();
    }

    @Override
    public void serverHandleResponse(Object result, RmiResponse response) throws IOException {
        definition.toResponse(result, response);
    }

    @Override
    public String toString() {
        return definition + " Result";
    }
}
