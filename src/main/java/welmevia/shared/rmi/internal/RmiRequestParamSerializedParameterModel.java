/*
 * Sends one argument as a named request parameter in serialized text form. On the client,
 * clientToRequestParameter serializes the argument at this position into the parameter map under
 * requestParamName. On the server, the parameter with that same name is read and deserialized with
 * the same serializer. The request body is left untouched. The Method is kept only for toString
 * and is carried by hand through Java serialization.
 */
package welmevia.shared.rmi.internal;

import welmevia.shared.http.HttpMethodRequest;
import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.rmi.RmiContext;
import welmevia.shared.rmi.server.RmiRequest;
import welmevia.shared.rmi.server.RmiResponse;
import welmevia.shared.serialization.old.DeserializeException;
import welmevia.shared.serialization.old.SerializedString;
import welmevia.shared.serialization.old.StringSerializer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.Map;

public class RmiRequestParamSerializedParameterModel extends RmiParameterModel {

	private final StringSerializer serializer;
	private final String requestParamName;

	/**
	 * Transient because Method is not Serializable; writeObject and readObject carry it.
	 */
	private transient Method method;

	public RmiRequestParamSerializedParameterModel(RmiContext context, Method method, int pos, String requestParamName) {
		super(pos);

		this.method = method;

		// Serializer chosen once by the declared type of parameter pos.
		this.serializer = context.getSerializationManager().requireSerializer(method.getParameterTypes()[pos]);
		this.requestParamName = requestParamName;
	}
	

	@Override
	public void clientToRequestParameter(Object[] args, Map<String, String> parameterMap) {
		
		SerializedString str = serializer.serialize(args[getPosition()]);
		// When the serializer returns null the key is still put, mapped to null, so the name is
		// present with no value.
		parameterMap.put(requestParamName, str == null ? null : str.toString());
		
	}
	
	@Override
	public void clientAugmentRequest(Object[] args, HttpMethodRequest request) {
		
	}
	
	@Override
	public Object serverGetMethodParameterValue(RmiRequest request, RmiResponse response) throws DeserializeException {
		
		// The name must match the one the client used in clientToRequestParameter.
		String input = request.getParameter(requestParamName);
		
		Object value = serializer.deserialize(input);
		
		return value;
	}
	
	@Override
	public String toString() {
		return String.format("#%d RequestParameter(%s) -> %s (serialized)", getPosition(), requestParamName, method.getParameterTypes()[getPosition()].getSimpleName());
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		
		ReflectUtil.serializeMethod(out, method);
	}
	
	/**
	 * Reads in the order writeObject wrote: default fields, then the method.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException, NoSuchMethodException {
		in.defaultReadObject();
		
		method = ReflectUtil.deserializeMethod(in);
	}
	
}
