/*
 * Maps an exception type to and from HTTP responses through a RmiResponseObjectDefinition. On the
 * client, it applies when the response code is one of the definition's allowed codes, and then it
 * rebuilds the exception from the response and throws it to the caller. On the server, a thrown
 * exception is written into the response by the definition's getter actions.
 */
package welmevia.shared.rmi.internal;

import welmevia.shared.http.HttpResponse;
import welmevia.shared.rmi.RmiContext;
import welmevia.shared.rmi.server.RmiResponse;
import welmevia.shared.util.FatalException;

import java.io.IOException;

public class RmiResponseObjectExceptionModel implements RmiExceptionModel {
	
	private final RmiResponseObjectDefinition definition;
	
	public RmiResponseObjectExceptionModel(RmiContext context, Class type) {
		this(new RmiResponseObjectDefinition(context, type));
	}

	public RmiResponseObjectExceptionModel(RmiResponseObjectDefinition definition) {
		this.definition = definition;
		
		// Rejects non-Exception types at construction, so a bad annotation is found when the model
		// is built.
		if (!Exception.class.isAssignableFrom(definition.getHandledType())) {
			throw new FatalException("Must be an Exception, see " + definition.getHandledType().getSimpleName());
		}
	}
	
	@Override
	public boolean isApplicable(HttpResponse response) {
		return definition.isAllowedStatusCode(response.getResponseCode());
	}
	
	@Override
	public Object clientHandleResponse(Object[] methodParameters, HttpResponse response) throws Exception {
		
		Object obj = definition.fromResponse(response);
		
		// A null instance is reported as a NullPointerException that names the expected type.
		if (obj == null) {
			throw new NullPointerException("Deserialized Exception to null, for " + definition.getHandledType().getSimpleName());
		}
		
		if (!(obj instanceof Exception)) {
			throw new FatalException(obj.getClass().getSimpleName() + " is not an Exception");
		}
		
		Exception ex = (Exception) obj;
		
		// The method never returns normally; throwing the rebuilt exception is its result.
		throw ex;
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
		return definition + " Exception";
	}
}
