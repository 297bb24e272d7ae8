/*
 * Binds a method parameter of type OutputStreamFile to the body of the HTTP response rather than
 * to request data. On the client it adds nothing to the request. When response.isOk() holds, it
 * copies the response body into the OutputStreamFile the caller passed at this parameter's
 * position. On the server it builds that argument for the invoked method from the context's temp
 * storage and the RmiResponse.
 */
package welmevia.shared.rmi.internal;

import welmevia.shared.http.HttpMethodRequest;
import welmevia.shared.http.HttpResponse;
import welmevia.shared.io.IoUtil;
import welmevia.shared.io.stream.OutputStreamFile;
import welmevia.shared.io.stream.OutputStreamFiles;
import welmevia.shared.rmi.RmiContext;
import welmevia.shared.rmi.server.RmiRequest;
import welmevia.shared.rmi.server.RmiResponse;
import welmevia.shared.util.AssertUtil;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * <pre>
 * Given a parameter of an OutputStreamFile, the contents of the http response message are
 * written directly into the stream.
 * On the server side the OutputStreamFile is created from RmiContext.getTempStorage() and the response.
 * </pre>
 */
public class RmiResponseOutputStreamFileParameterModel extends RmiParameterModel implements RmiClientResponseHandler {
    private final RmiContext context;

    public RmiResponseOutputStreamFileParameterModel(RmiContext context, Method method, int pos) {
        super(pos);
        this.context = context;
        // Checks at construction that the parameter at pos is declared as OutputStreamFile, so a
        // mismatched method signature fails when the model is built rather than during a call.
        AssertUtil.assertTypeEquals(OutputStreamFile.class, method.getParameterTypes()[pos]);
    }

    /**
     * The parameter adds no query parameters and no request content; on the client its only role
     * is to receive the response.
     */
    @Override
    public void clientToRequestParameter(Object[] args, Map<String, String> parameterMap) {
    }

    @Override
    public void clientAugmentRequest(Object[] args, HttpMethodRequest request) {
    }

    @Override
    public OutputStreamFile serverGetMethodParameterValue(RmiRequest request, RmiResponse response) {
        return OutputStreamFiles.fromMessage(context.getTempStorage(), response);
    }

    @Override
    public boolean isApplicable(HttpResponse response) {
        return response.isOk();
    }

    @Override
    public Object clientHandleResponse(Object[] methodParameters, HttpResponse response) throws IOException {
        // Expects the caller to have passed an OutputStreamFile at this position. The method
        // returns null because the data reaches the caller through that argument, not through a
        // return value.
        OutputStreamFile output = (OutputStreamFile) methodParameters[getPosition()];
        IoUtil.copy(response.getMessage(), output);
        return null;
    }

    @Override
    public String toString() {
        return String.format("#%d ResponseMessage -> OutputStreamFile (ResponseHandler 200-299)", getPosition());
    }
}
