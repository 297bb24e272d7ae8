/*
 * Carries one argument of a remote call in the HTTP request body as serialized text. On the
 * client, clientAugmentRequest serializes the argument at this model's position, sets it as the
 * request message and derives the connect timeout from the method and the message length. On the
 * server, serverGetMethodParameterValue reads the body as UTF-8 and deserializes it with the same
 * serializer. The reflected Method is transient and is written and read by hand, so a deserialized
 * model still has it for toString and timeouts.
 */
package welmevia.shared.rmi.internal;

import welmevia.shared.http.HttpMethodRequest;
import welmevia.shared.io.InputStreamMessage;
import welmevia.shared.io.InputStreamMessages;
import welmevia.shared.io.IoUtil;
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

public class RmiRequestMessageSerializedParameterModel extends RmiParameterModel {
	
	private final RmiContext context;
	private final StringSerializer serializer;
	
	/**
	 * Transient because java.lang.reflect.Method is not Serializable; writeObject and readObject
	 * carry it instead.
	 */
	private transient Method method;
		
	public RmiRequestMessageSerializedParameterModel(RmiContext context, Method method, int pos) {
		super(pos);
		
		this.context = context;
		this.method = method;
		
		// Resolved once from the declared type of parameter pos; an out-of-range pos fails here
		// with an index exception rather than on each call.
		this.serializer = context.getSerializationManager().requireSerializer(method.getParameterTypes()[pos]);
	}
	
	/**
	 * Adds no request parameters; the argument travels only in the body set by
	 * clientAugmentRequest.
	 */
	@Override
	public void clientToRequestParameter(Object[] args, Map<String, String> parameterMap) {
		
	}
	
	@Override
	public void clientAugmentRequest(Object[] args, HttpMethodRequest request) {
		
		SerializedString serialized = serializer.serialize(args[getPosition()]);
		
		InputStreamMessage message = InputStreamMessages.fromString(serialized.toString(), serialized.getContentType());
		
		request.setMessage(message);
		request.setTimeoutConnecting(context.getTimeout(method, message.getLength()));
	}
	
	@Override
	public Object serverGetMethodParameterValue(RmiRequest request, RmiResponse response) throws IOException, DeserializeException {
		
		// The whole body is read into one string before deserializing, so the client must send
		// UTF-8 text.
		String input = IoUtil.toString(request.getMessage().openInputStream(), "UTF-8");
		
		Object value = serializer.deserialize(input);
		
		return value;
	}
	
	@Override
	public String toString() {
		return String.format("#%d RequestMessage -> %s (Serialized)", getPosition(), method.getParameterTypes()[getPosition()].getSimpleName());
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		
		ReflectUtil.serializeMethod(out, method);
	}
	
	/**
	 * Must read in the same order writeObject wrote: default fields first, then the method.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException, NoSuchMethodException {
		in.defaultReadObject();
		
		method = ReflectUtil.deserializeMethod(in);
	}
	
	
	
}
