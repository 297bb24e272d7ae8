/*
 * Models an OutputStreamMessage parameter through which the caller receives the response body. On
 * the server, the RmiResponse itself is handed to the method as that parameter, so whatever the
 * method writes goes into the response. On the client nothing is sent. As a response handler, it
 * copies the body of an ok response into the caller's OutputStreamMessage and returns null as the
 * call result.
 */
package welmevia.shared.rmi.internal;

import welmevia.shared.http.HttpMethodRequest;
import welmevia.shared.http.HttpResponse;
import welmevia.shared.io.IoUtil;
import welmevia.shared.io.OutputStreamMessage;
import welmevia.shared.rmi.RmiContext;
import welmevia.shared.rmi.server.RmiRequest;
import welmevia.shared.rmi.server.RmiResponse;
import welmevia.shared.util.AssertUtil;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Map;

public class RmiResponseMessageStreamParameterModel extends RmiParameterModel implements RmiClientResponseHandler {

	public RmiResponseMessageStreamParameterModel(RmiContext context, Method method, int pos) {
		super(pos);

		// Checks the declared type against OutputStreamMessage, which the cast in
		// clientHandleResponse relies on.
		AssertUtil.assertTypeEquals(OutputStreamMessage.class, method.getParameterTypes()[pos]);
	}

	@Override
	public void clientToRequestParameter(Object[] args, Map<String, String> parameterMap) {

	}

	@Override
	public void clientAugmentRequest(Object[] args, HttpMethodRequest request) {

	}

	@Override
	public OutputStreamMessage serverGetMethodParameterValue(RmiRequest request, RmiResponse response) {
		// Returning the response works because RmiResponse is used as an OutputStreamMessage.
		return response;
	}

	@Override
	public boolean isApplicable(HttpResponse response) {
		// Only responses that HttpResponse reports as ok are copied here.
		return response.isOk();
	}

	@Override
	public Object clientHandleResponse(Object[] methodParameters, HttpResponse response) throws IOException {
		OutputStreamMessage output = (OutputStreamMessage) methodParameters[getPosition()];
		IoUtil.copy(response.getMessage(), output);

		// The data reaches the caller through the parameter, so the call itself yields null.
		return null;
	}

	@Override
	public String toString() {
		return String.format("#%d ResponseMessage -> OutputStreamMessage (ResponseHandler 200-299)", getPosition());
	}

}
