/*
 * Maps an InputStreamFile argument to the request body. The client sends the argument as the
 * request message and sets a connect timeout that the context computes from the method and the
 * message length. The server wraps the incoming message in a StreamInputStreamFile and closes it
 * in cleanupServerParameterValue after the call. No named request parameters are contributed.
 */
package welmevia.shared.rmi.internal;

import welmevia.shared.http.HttpMethodRequest;
import welmevia.shared.io.InputStreamMessage;
import welmevia.shared.io.stream.InputStreamFile;
import welmevia.shared.io.stream.StreamInputStreamFile;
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

public class RmiRequestInputStreamFileParameterModel extends RmiParameterModel {
  private final RmiContext context;
  /**
   * Method is not Serializable, so it is transient and instead written and read through
   * ReflectUtil in writeObject and readObject.
   */
  private transient Method method;

  public RmiRequestInputStreamFileParameterModel(RmiContext context, Method method, int pos) {
    super(pos);
    this.context = context;
    this.method = method;

    // Only an exact InputStreamFile parameter type passes, the same equality test the annotated
    // builder uses to choose this model.
    AssertUtil.assertTypeEquals(InputStreamFile.class, method.getParameterTypes()[pos]);
  }

  @Override
  public void clientToRequestParameter(Object[] args, Map<String, String> parameterMap) {
  }

  @Override
  public void clientAugmentRequest(Object[] args, HttpMethodRequest request) throws IOException {
    InputStreamMessage message = (InputStreamFile) args[getPosition()];

    request.setMessage(message);
    // The message length goes to the context together with the method, so the timeout can depend
    // on how much is sent.
    request.setTimeoutConnecting(context.getTimeout(method, message.getLength()));
  }

  @Override
  public Object serverGetMethodParameterValue(RmiRequest request, RmiResponse response) throws IOException {
    return new StreamInputStreamFile(request.getMessage());
  }

  @Override
  public void cleanupServerParameterValue(Object value) {
    if (value instanceof InputStreamFile) {
      ((InputStreamFile) value).close();
    }
  }

  /**
   * readObject must read the method back at the same point writeObject wrote it, right after the
   * default fields.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    out.defaultWriteObject();
    ReflectUtil.serializeMethod(out, method);
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException, NoSuchMethodException {
    in.defaultReadObject();
    method = ReflectUtil.deserializeMethod(in);
  }

  @Override
  public String toString() {
    return String.format("#%d RequestMessage -> InputStreamFile", getPosition());
  }
}
