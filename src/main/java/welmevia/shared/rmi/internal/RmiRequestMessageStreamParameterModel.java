/*
 * Passes an InputStreamMessage argument through as the raw request body, with no serialization.
 * The client sets the caller's message on the request and times the connection by its length. The
 * server hands the request's own message to the invoked method as the parameter value. The Method
 * is transient and is carried by hand in writeObject and readObject.
 */
package welmevia.shared.rmi.internal;

import welmevia.shared.http.HttpMethodRequest;
import welmevia.shared.io.InputStreamMessage;
import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.rmi.RmiContext;
import welmevia.shared.rmi.server.RmiRequest;
import welmevia.shared.rmi.server.RmiResponse;
import welmevia.shared.util.AssertUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.Map;

public class RmiRequestMessageStreamParameterModel extends RmiParameterModel {

	private final RmiContext context;

	private transient Method method;

	public RmiRequestMessageStreamParameterModel(RmiContext context, Method method, int pos) {
		super(pos);

		this.context = context;
		this.method = method;

		// Checks the declared parameter type against InputStreamMessage at construction, which the
		// cast in clientAugmentRequest relies on.
		AssertUtil.assertTypeEquals(InputStreamMessage.class, method.getParameterTypes()[pos]);
	}

	@Override
	public void clientToRequestParameter(Object[] args, Map<String, String> parameterMap) {

	}

	@Override
	public void clientAugmentRequest(Object[] args, HttpMethodRequest request) {

		// The message object is set on the request directly, not copied, so its stream is consumed
		// when the request is sent.
		InputStreamMessage message = (InputStreamMessage) args[getPosition()];

		request.setMessage(message);
		request.setTimeoutConnecting(context.getTimeout(method, message.getLength()));
	}

	@Override
	public Object serverGetMethodParameterValue(RmiRequest request, RmiResponse response) throws IOException {
		// The server method gets the request's message itself and reads the stream on its own.
		return request.getMessage();
	}

	@Override
	public String toString() {
		return String.format("#%d RequestMessage -> InputStreamMessage", getPosition());
	}

	/**
	 * Method is not Serializable, so it is written after the default fields and read back in the
	 * same order.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();

		ReflectUtil.serializeMethod(out, method);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException, NoSuchMethodException {
		in.defaultReadObject();

		method = ReflectUtil.deserializeMethod(in);
	}

}
